// Stand-in for the platform's VCS paths, file statuses and data keys (com.intellij.openapi.vcs:
// FilePath, FileStatus, VcsDataKeys): a local path, whether it is a folder, and the file behind it.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.commit.CommitWorkflowUi

/** A local path ('/' separators) that a VCS knows, whether or not a file is there. */
data class FilePath(val path: String, val isDirectory: Boolean) {
  val virtualFile: VirtualFile?
    get() = LocalFileSystem.getInstance().findFileByPath(path)

  /** Whether this path lies below [parent], or is it when not [strict]. */
  fun isUnder(parent: FilePath, strict: Boolean): Boolean = (!strict && path == parent.path) || path.startsWith(parent.path.trimEnd('/') + "/")
}

/** How a changed file stands against the repository. */
class FileStatus private constructor(val id: String, val color: java.awt.Color?) {
  override fun toString() = id

  companion object {
    /**
     * Fixed colours here, where the platform takes each status colour from the colour scheme.
     */
    @JvmField val MODIFIED = FileStatus("MODIFIED", java.awt.Color(0x4A, 0x86, 0xC8))
    @JvmField val ADDED = FileStatus("ADDED", java.awt.Color(0x3E, 0x9B, 0x4F))
    @JvmField val DELETED = FileStatus("DELETED", java.awt.Color(0x8C, 0x8C, 0x8C))
    @JvmField val MERGED_WITH_CONFLICTS = FileStatus("MERGED_WITH_CONFLICTS", java.awt.Color(0xD0, 0x45, 0x45))
  }
}

object VcsDataKeys {
  @JvmField val SELECTED_CHANGES: DataKey<Array<Change>> = DataKey.create("vcs.SelectedChanges")
  @JvmField val COMMIT_WORKFLOW_UI: DataKey<CommitWorkflowUi> = DataKey.create("Vcs.CommitWorkflowUi")
}
