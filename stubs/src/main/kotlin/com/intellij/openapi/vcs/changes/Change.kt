// Stand-in for the platform's changes (com.intellij.openapi.vcs.changes: Change, revisions,
// CommitContext, ChangeListManager): the working tree's changes against HEAD in the project's Git
// repositories (com.intellij.dvcs.repo.VcsRepositoryManager), read with JGit.
package com.intellij.openapi.vcs.changes

import com.intellij.dvcs.repo.StandinGitRepository
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vfs.VirtualFile

/** A file's change: its text before (null for a new file) and after (null for a deleted one). */
open class Change @JvmOverloads constructor(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?, fileStatus: FileStatus? = null) {
  val fileStatus: FileStatus =
    fileStatus ?: if (beforeRevision == null) FileStatus.ADDED else if (afterRevision == null) FileStatus.DELETED else FileStatus.MODIFIED

  val virtualFile: VirtualFile?
    get() = afterRevision?.file?.virtualFile

  override fun toString() = "Change(${(afterRevision ?: beforeRevision)?.file?.path}, $fileStatus)"
}

/** The file as it is on disk now. */
class CurrentContentRevision(private val file: FilePath) : ByteBackedContentRevision {
  /**
   * This always reads the bytes on disk and decodes them as UTF-8, whatever the file's charset.
   * The platform's returns the text of the file's open document instead, unsaved edits included.
   */
  override fun getContent(): String? = contentAsBytes?.toString(Charsets.UTF_8)

  override fun getContentAsBytes(): ByteArray? = java.io.File(file.path).takeIf { it.isFile }?.readBytes()

  override fun getFile() = file

  override fun getRevisionNumber() = "current"
}

/** A revision of a known text. */
class SimpleContentRevision(private val content: String, private val file: FilePath, private val revision: String) : ContentRevision {
  override fun getContent() = content

  override fun getFile() = file

  override fun getRevisionNumber() = revision
}

/** Data that the parts of one commit or patch share. */
class CommitContext

/** The changes of the project's repositories, and the files they don't track. */
class ChangeListManager private constructor(private val project: Project) {
  private val repositories: List<StandinGitRepository>
    get() = VcsRepositoryManager.getInstance(project).repositories.filterIsInstance<StandinGitRepository>()

  val allChanges: Collection<Change>
    get() = repositories.flatMap { it.changes() }

  val unversionedFilesPaths: List<FilePath>
    get() = repositories.flatMap { it.unversionedFiles() }

  companion object {
    /**
     * This makes a new instance on every call, unlike the platform's single project service, and
     * reads allChanges and unversionedFilesPaths afresh from the repositories each time.
     */
    @JvmStatic fun getInstance(project: Project): ChangeListManager = ChangeListManager(project)
  }
}
