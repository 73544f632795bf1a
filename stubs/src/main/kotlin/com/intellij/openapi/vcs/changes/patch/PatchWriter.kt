// Stand-in for the platform's patch creation (com.intellij.openapi.vcs.changes.patch: PatchWriter,
// CreatePatchCommitExecutor's patch builder, GitPatchWriter, BlobIndexUtil): changes into file
// patches named relative to a base folder, Git headers and Git blob hashes (JGit's).
package com.intellij.openapi.vcs.changes.patch

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.FilePatch
import com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder
import com.intellij.openapi.diff.impl.patch.TextFilePatch
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import java.io.Writer
import java.nio.file.Path
import java.nio.file.Paths
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectInserter

/**
 * Here calculateBaseDirForWritingPatch ignores its changes argument and takes the first
 * repository's root. The platform's picks the folder from the roots of the changes it is given.
 */
object PatchWriter {
  /** The folder patch paths are relative to: the project's repository root, else the project folder. */
  @JvmStatic
  fun calculateBaseDirForWritingPatch(project: Project, changes: Collection<Change>): Path =
    Paths.get(VcsRepositoryManager.getInstance(project).repositories.firstOrNull()?.root?.path ?: project.basePath!!)
}

class CreatePatchCommitExecutor {
  class DefaultPatchBuilder(private val project: Project) {
    /** One patch per change, text or binary as its revisions are; reversed, before and after swap. */
    fun buildPatches(baseDir: Path, changes: List<Change>, reversePatch: Boolean, honorExcludedFromCommit: Boolean): List<FilePatch> =
      changes.map { change ->
        val (before, after) = if (reversePatch) change.afterRevision to change.beforeRevision else change.beforeRevision to change.afterRevision
        fun name(revision: ContentRevision?) = revision?.let { baseDir.relativize(Paths.get(it.file.path)).toString().replace('\\', '/') }
        if (listOfNotNull(before, after).any(IdeaTextPatchBuilder::isBinaryRevision)) {
          BinaryFilePatch(name(before), name(after), (before as? ByteBackedContentRevision)?.contentAsBytes, (after as? ByteBackedContentRevision)?.contentAsBytes)
        } else {
          TextFilePatch(name(before), name(after), before?.content, after?.content)
        }
      }
  }
}

object GitPatchWriter {
  /** The `diff --git` line of [patch], with the file mode of a new or deleted file. */
  @JvmStatic
  fun writeGitHeader(writer: Writer, basePath: Path, patch: FilePatch, lineSeparator: String) {
    val name = patch.afterName ?: patch.beforeName
    writer.write("diff --git a/${patch.beforeName ?: name} b/${patch.afterName ?: name}$lineSeparator")
    if (patch.beforeName == null) writer.write("new file mode 100644$lineSeparator")
    if (patch.afterName == null) writer.write("deleted file mode 100644$lineSeparator")
  }
}

object BlobIndexUtil {
  const val NOT_COMMITTED_HASH: String = "0000000000000000000000000000000000000000"

  /** The Git blob id (SHA-1 of "blob <size>\0" and the bytes) of [content]. */
  @JvmStatic fun getSha1(content: ByteArray): String = ObjectInserter.Formatter().idFor(Constants.OBJ_BLOB, content).name()
}
