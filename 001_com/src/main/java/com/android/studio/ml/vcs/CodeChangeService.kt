package com.android.studio.ml.vcs

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.FilePatch
import com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.SimpleContentRevision
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import com.intellij.openapi.vcs.changes.patch.CreatePatchCommitExecutor
import com.intellij.openapi.vcs.changes.patch.GitPatchWriter
import com.intellij.openapi.vcs.changes.patch.PatchWriter
import com.intellij.openapi.vfs.limits.FileSizeLimit
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcsUtil.VcsUtil
import java.io.StringWriter
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class CodeChangeService(private val project: Project) {

  /**
   * A random id created once for each service instance, so it stays the same for the life of the
   * project.
   */
  val sessionId: String = UUID.randomUUID().toString()

  /** Returns the matching service instance for the specified [project]. */
  companion object {
    fun getInstance(project: Project): CodeChangeService = project.service()
  }

  suspend fun fromChanges(changes: Collection<Change>): List<FileChange> =
    fileChangesFrom(changes, this)

  /**
   * Extracts a list of [Change] representing the currently included changes from [commitWorkflowUi]
   */
  fun getChanges(commitWorkflowUi: CommitWorkflowUi): List<Change> {
    val changes = commitWorkflowUi.includedChanges
    // Unversioned files become additions: there is no before-revision, and the after-revision is
    // the current disk content.
    val changesUnversioned =
      commitWorkflowUi.includedUnversionedFiles.map { file -> Change(null, CurrentContentRevision(file)) }
    return changes + changesUnversioned
  }

  fun getAllowedChanges(commitWorkflowUi: CommitWorkflowUi): List<Change> {
    return getChanges(commitWorkflowUi).filter { change ->
      val aiExcludeService = AiExcludeService.getInstance(project)
      return@filter !isRevisionExcluded(aiExcludeService, change.beforeRevision) &&
          !isRevisionExcluded(aiExcludeService, change.afterRevision)
    }
  }

  /**
   * Extracts a list of [FileChange] objects representing the current included changes from
   * [commitWorkflowUi].
   *
   * The difference from [getIncludedFileChanges] is that this method includes displayed changes
   * which are not yet included.
   */
  suspend fun getFileChanges(
    commitWorkflowUi: CommitWorkflowUi,
    includedOnly: Boolean = false,
  ): List<FileChange> {
    // With includedOnly false, every displayed change and unversioned file is used, whether or not
    // it is included.
    val changes = if (includedOnly) commitWorkflowUi.includedChanges else commitWorkflowUi.displayedChanges
    val unversionedFiles =
      if (includedOnly) commitWorkflowUi.includedUnversionedFiles else commitWorkflowUi.displayedUnversionedFiles

    val fileChanges = fromChanges(changes)

    val unversionedFileChanges =
      unversionedFileChanges(unversionedFiles, this)

    return fileChanges + unversionedFileChanges
  }

  /**
   * Extracts a list of [FileChange] objects representing the current included changes from
   * [commitWorkflowUi].
   *
   * The difference from [getFileChanges] is that this method only includes included changes.
   */
  suspend fun getIncludedFileChanges(commitWorkflowUi: CommitWorkflowUi): List<FileChange> {
    return getFileChanges(commitWorkflowUi, true)
  }

  /**
   * Generates a unified diff patch that represents the provided list of [Change] objects.
   *
   * @param changes A list of [Change] objects representing individual changes to files.
   * @return A [String] representing the generated patch in unified diff format.
   */
  suspend fun buildDiff(changes: List<Change>): String = withContext(Dispatchers.IO) {
    val commitContext = CommitContext()
    val baseDir = PatchWriter.calculateBaseDirForWritingPatch(project, changes)

    // Build individual patches for each change
    val patchBuilder = CreatePatchCommitExecutor.DefaultPatchBuilder(project)
    // Each change is passed to the patch builder on its own. A change that throws is logged and
    // left out, and the rest of the diff is still produced. Cancellation is rethrown so the
    // coroutine still stops.
    val patches = constrainBinaryChanges(changes).flatMap { change ->
      try {
        patchBuilder.buildPatches(
          baseDir,
          listOf(change), // Process changes individually to avoid build failures
          false,
          true
        )
      } catch (e: CancellationException) {
        // CancellationException is rethrown before the general Throwable handler, so cancellation
        // is never logged as a failure or swallowed.
        throw e
      } catch (e: Throwable) {
        // The log message falls back to the Change itself when it has no virtual file.
        Logger.getInstance(List::class.java).warn("Failed to build patch for ${change.virtualFile?.path ?: change}", e)
        emptyList() // Skip the failed changes
      }
    }

    // Remove version IDs from patches
    sanitizePatches(patches)

    val writer = FilteringPatchWriter()
    // The line separator is fixed to "\n", which FilteringPatchWriter relies on when it matches
    // the end-of-file marker.
    UnifiedDiffWriter.write(project, baseDir, patches, writer, "\n", commitContext, null)

    // Append a git header and an index line with content hashes for each binary change
    patches.filterIsInstance<BinaryFilePatch>().forEach { binaryPatch ->
      GitPatchWriter.writeGitHeader(writer, baseDir, binaryPatch, "\n")
      // The blob hashes make the git header usable for binary patches. A missing side, meaning a
      // creation or deletion, uses the not-committed hash.
      writer.write(getIndexHeader(getSha1(binaryPatch.beforeContent), getSha1(binaryPatch.afterContent)))
      writer.write("\n")
    }

    return@withContext writer.toString()
  }

  suspend fun buildDiffFromFileChanges(
    fileChanges: List<FileChange>,
    beforeRevisionName: String = "original",
    afterRevisionName: String = "new"
  ): String {
    return buildDiff(fileChanges.toVcsChanges(beforeRevisionName, afterRevisionName))
  }

  private fun List<FileChange>.toVcsChanges(
    beforeRevisionName: String = "original",
    afterRevisionName: String = "new"
  ) = map { fc ->
    require(fc.originalContent != null || fc.newContent != null) {
      "Both original and new content are null for ${fc.path}"
    }

    // require has already ruled out both sides being null. A missing original becomes an addition,
    // and a missing new content becomes a deletion.
    if (fc.originalContent == null) {
      Change(
        null,
        fc.newContent?.let {
          SimpleContentRevision(
            it,
            VcsUtil.getFilePath(fc.path.toFile()),
            afterRevisionName
          )
        }
      )
    } else if (fc.newContent == null) {
      Change(
        fc.originalContent.let {
          SimpleContentRevision(
            it,
            VcsUtil.getFilePath(fc.path.toFile()),
            beforeRevisionName
          )
        },
        null
      )
    } else {
      Change(
        fc.originalContent.let {
          SimpleContentRevision(
            it,
            VcsUtil.getFilePath(fc.path.toFile()),
            beforeRevisionName
          )
        },
        fc.newContent.let {
          SimpleContentRevision(
            it,
            VcsUtil.getFilePath(fc.path.toFile()),
            afterRevisionName
          )
        }
      )
    }
  }

  /**
   * Our diff builder doesn't support streaming of binary changes so revisions for the binary files
   * need to be wrapped with a delegate implementation that constrains the content load limit.
   */
  private fun constrainBinaryChanges(changes: List<Change>): List<Change> {
    // The list is copied only when the first binary after-revision is found. A list with no binary
    // changes is returned as the same instance.
    var fixedChanges: MutableList<Change>? = null
    changes.forEachIndexed { index, change ->
      val afterRevision = change.afterRevision
      if (
        afterRevision is ByteBackedContentRevision && IdeaTextPatchBuilder.isBinaryRevision(afterRevision)
      ) {
        if (fixedChanges == null) fixedChanges = ArrayList(changes)
        // Replaces the change at the same index, so the order of the returned list matches the
        // input list.
        fixedChanges[index] =
          Change(
            change.beforeRevision,
            ConstrainedBinaryRevision(afterRevision),
            change.fileStatus,
          )
      }
    }

    return fixedChanges ?: changes
  }

  /**
   * Changing patch's beforeVersion and afterVersion to null, otherwise in UnifiedDiffWriter.write()
   * it will add below info which make the diff invalid.
   *
   * IDEA additional info:
   * Subsystem: com.intellij.openapi.diff.impl.patch.CharsetEP
   * <+>UTF-8
   * ===================================================================
   */
  private fun sanitizePatches(patches: List<FilePatch>) {
    // This mutates the patches in place. It must run before UnifiedDiffWriter.write, otherwise the
    // version ids are written into the output.
    patches.forEach { patch ->
      patch.setBeforeVersionId(null)
      patch.setAfterVersionId(null)
    }
  }

  private fun getIndexHeader(beforeHash: String, afterHash: String): String {
    return "index $beforeHash..$afterHash"
  }

  private fun getSha1(content: ByteArray?): String {
    return if (content == null) BlobIndexUtil.NOT_COMMITTED_HASH else BlobIndexUtil.getSha1(content)
  }

  private fun isRevisionExcluded(aiExcludeService: AiExcludeService, revision: ContentRevision?): Boolean {
    // A null revision, file or path counts as not excluded.
    return revision?.file?.path?.let { aiExcludeService.isFileExcluded(Paths.get(it)) } ?: false
  }

  private class ConstrainedBinaryRevision(private val delegate: ByteBackedContentRevision) :
    ByteBackedContentRevision {
    override fun getContent() = delegate.content

    override fun getFile() = delegate.file

    override fun getRevisionNumber() = delegate.revisionNumber

    /**
     * Files larger than the content load limit for their extension are read only up to that limit.
     * A 50 MB file with a 20 MB limit yields its first 20 MB. A revision with no virtual file
     * returns null.
     */
    override fun getContentAsBytes() =
      delegate.file.virtualFile?.let { vFile ->
        val limit = FileSizeLimit.getContentLoadLimit(vFile.extension)
        return@let if (vFile.length <= limit) delegate.contentAsBytes
        else vFile.inputStream.use { inputStream -> inputStream.readNBytes(limit) }
      }
  }

  private class FilteringPatchWriter: StringWriter() {
    private var skippingToEndOfLine = false

    /**
     * Drops the IDEA metadata lines that UnifiedDiffWriter emits. A string that starts one of them
     * sets skippingToEndOfLine, so later fragments are dropped until one ends in a newline. That
     * removes the rest of the metadata line, such as the charset name after "<+>".
     */
    override fun write(str: String) {
      if (!str.startsWith("IDEA additional info:") && !str.startsWith("Subsystem: ") && !str.startsWith("<+>")) {
        val endLine = "\n\\ No newline at end of file\n"
        // The "No newline at end of file" marker is collapsed to a bare newline, so every hunk in
        // the output ends with a line break.
        if (str == endLine) {
          //we know the last printed char has to be a new-line, otherwise the message would have not been "\ No newline at end of file"
          super.write("\n")
        }
        else if (!skippingToEndOfLine) {
          super.write(str)
        }
        else if (str.lastOrNull()?.let { it == '\n' } == true) {
          skippingToEndOfLine = false
        }
      }
      else {
        skippingToEndOfLine = true
      }
    }
  }

}
