// Stand-in for the platform's patches (com.intellij.openapi.diff.impl.patch: FilePatch,
// TextFilePatch, BinaryFilePatch, IdeaTextPatchBuilder, UnifiedDiffWriter): one file's change as
// text or bytes, written as a unified diff whose hunks JGit's diff computes.
package com.intellij.openapi.diff.impl.patch

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ContentRevision
import java.io.ByteArrayOutputStream
import java.io.Writer
import java.nio.file.Path
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

/** One file's change; a name is null on the side where the file does not exist. */
abstract class FilePatch(val beforeName: String?, val afterName: String?) {
  private var beforeVersion: String? = null
  private var afterVersion: String? = null
  val beforeVersionId: String? get() = beforeVersion
  val afterVersionId: String? get() = afterVersion

  fun setBeforeVersionId(id: String?) { beforeVersion = id }

  fun setAfterVersionId(id: String?) { afterVersion = id }
}

class TextFilePatch(beforeName: String?, afterName: String?, val beforeText: String?, val afterText: String?) : FilePatch(beforeName, afterName)

class BinaryFilePatch(beforeName: String?, afterName: String?, val beforeContent: ByteArray?, val afterContent: ByteArray?) : FilePatch(beforeName, afterName)

object IdeaTextPatchBuilder {
  /** Whether the revision holds bytes that are no text: a NUL among its first 8000, as Git decides. */
  @JvmStatic
  fun isBinaryRevision(revision: ContentRevision): Boolean =
    (revision as? ByteBackedContentRevision)?.contentAsBytes?.let { bytes -> (0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() } } == true
}

object UnifiedDiffWriter {
  /** Writes the text patches as a unified diff: an Index line, the file names and the hunks with three lines of context. */
  @JvmStatic
  fun write(project: Project?, basePath: Path?, patches: Collection<FilePatch>, writer: Writer, lineSeparator: String, commitContext: CommitContext?, handlers: Any?) {
    // Ignores project, basePath, commitContext and handlers; the platform's writer hands the
    // context to its patch extensions, which may add lines per file.
    for (patch in patches.filterIsInstance<TextFilePatch>()) {
      val name = patch.afterName ?: patch.beforeName
      writer.write("Index: $name$lineSeparator")
      writer.write("===================================================================$lineSeparator")
      writer.write("--- ${patch.beforeName?.let { "a/$it" } ?: "/dev/null"}${patch.beforeVersionId?.let { "\t($it)" } ?: ""}$lineSeparator")
      writer.write("+++ ${patch.afterName?.let { "b/$it" } ?: "/dev/null"}${patch.afterVersionId?.let { "\t($it)" } ?: ""}$lineSeparator")
      val before = RawText(patch.beforeText.orEmpty().toByteArray())
      val after = RawText(patch.afterText.orEmpty().toByteArray())
      // Hunks come from JGit's histogram diff and may split differently from the platform's, which
      // compares lines with its own diff.
      val edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM).diff(RawTextComparator.DEFAULT, before, after)
      val hunks = ByteArrayOutputStream()
      DiffFormatter(hunks).use { it.format(edits, before, after) }
      writer.write(hunks.toString(Charsets.UTF_8).replace("\n", lineSeparator))
    }
  }
}
