/*
 * Review data types, plus helpers that tie the model's output to the actual file changes. Both
 * helpers key changes by the path written with forward slashes, so snippet paths must use that
 * form to match. StructuredDiffCoverage renders those changes as unified-diff text for the prompt.
 * It can optionally tag each chunk with an id so the model can cite it.
 */
package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.diff.LineType
import com.android.tools.idea.studiobot.FileChange
import kotlin.io.path.invariantSeparatorsPathString

/** How much an issue of a review matters, least first. */
enum class Importance {
  /**
   * Entries are declared least first, so entry order (ordinal) ranks importance.
   */
  MODERATE,
  MAJOR,
}

/** A commit whose changes a review covers. */
data class CommitDetails(
  val hash: String,
  val subject: String,
  val message: String,
  val authorName: String,
  val authorEmail: String?,
  val authorTimeMillis: Long,
)

/** The data with each code snippet joined to the reviewed change of its file. */
fun ChangeReviewData.attachFileChanges(fileChanges: List<FileChange>): ChangeReviewData {
  /**
   * When two changes share a path, the later one wins.
   */
  val byPath = fileChanges.associateBy { it.path.invariantSeparatorsPathString }
  /**
   * Only code elements whose path has a change are updated. Other code elements and all text
   * elements keep what they had.
   */
  return copy(
    themes =
      themes.map { theme ->
        theme.copy(
          snippetElements =
            theme.snippetElements.map { element ->
              if (element is ChangeReviewData.ThemeSnippetCodeElement) element.copy(fileChange = byPath[element.path] ?: element.fileChange) else element
            }
        )
      }
  )
}

/** The diff chunks of the reviewed changes, by file, as the review prompt lists them. */
class StructuredDiffCoverage(changes: List<FileChange>) {
  /** The changes by their file's path. */
  val fileChangeMap: Map<String, FileChange> = changes.associateBy { it.path.invariantSeparatorsPathString }

  /** The changes as a unified diff, file by file; with [withChunkIds] each chunk is headed by its id (file index and chunk index). */
  fun listChunks(withChunkIds: Boolean): String =
    fileChangeMap.values.withIndex().joinToString("\n") { (fileIndex, change) ->
      val path = change.path.invariantSeparatorsPathString
      buildString {
        append("--- ").append(if (change.isNewFile) "/dev/null" else "a$path").append('\n')
        append("+++ ").append(if (change.isDeletion) "/dev/null" else "b$path").append('\n')
        // Ids count files in map order and chunks within a file, both from zero. For example, the
        // second file's third chunk is tagged "DIFF CHUNK ID: 1-2".
        change.diffInfo.chunks.forEachIndexed { chunkIndex, chunk ->
          if (withChunkIds) append("DIFF CHUNK ID: $fileIndex-$chunkIndex\n")
          append("@@ -${chunk.oldStart},${chunk.oldLength} +${chunk.newStart},${chunk.newLength} @@\n")
          chunk.lines.forEach {
            append(
              when (it.type) {
                LineType.ADDED -> '+'
                LineType.REMOVED -> '-'
                LineType.CONTEXT -> ' '
              }
            )
            append(it.text).append('\n')
          }
        }
      }
    }
}
