package com.android.tools.idea.studiobot

import com.android.tools.diff.DiffAlgorithm
import com.android.tools.diff.DiffChunk
import com.android.tools.diff.DiffLine
import com.android.tools.diff.LineType
import com.android.tools.diff.TextPatch

/** Returns diff patches as text data between [before] and [after]. */
fun getDiffInfo(
  before: String?,
  after: String?,
  windowSize: Int = 2
): DiffInfo {
  // Nothing to diff when both texts are equal (null is treated as empty)
  if (before.orEmpty() == after.orEmpty()) {
    return DiffInfo(
      diffString = null,
      plus = 0,
      minus = 0,
      before = before,
      after = after,
    )
  }

  val patch = TextPatch.compute(before.orEmpty(), after.orEmpty(), windowSize, DiffAlgorithm.LCS)
  val diff = patch.toUnifiedString()
  val allLines = patch.chunks.flatMap { it.lines }
  val addedLines = allLines.count { it.type == LineType.ADDED }
  val removedLines = allLines.count { it.type == LineType.REMOVED }
  return DiffInfo(
    diffString = diff,
    plus = addedLines,
    minus = removedLines,
    before = before,
    after = after,
  )
}

/**
 * Computes per-line line numbers for each line in a [DiffChunk].
 *
 * Walks the chunk's lines, tracking both old and new line numbers starting from [oldStart] and
 * [newStart] as described by [DiffChunk]:
 * - ADDED lines get only a [DiffLineNumber.newLineNumber]
 * - REMOVED lines get only a [DiffLineNumber.oldLineNumber]
 * - CONTEXT lines get both
 */
fun DiffChunk.computeLineNumbers(): List<DiffLineNumber> {
  var curOld = oldStart
  var curNew = newStart
  return lines.map { line ->
    when (line.type) {
      LineType.ADDED -> DiffLineNumber(oldLineNumber = null, newLineNumber = curNew++)
      LineType.REMOVED -> DiffLineNumber(oldLineNumber = curOld++, newLineNumber = null)
      // Context lines exist on both sides, so both counters advance. For example, starting at old
      // 3 and new 5 gives (3, 5) and then (4, 6).
      LineType.CONTEXT -> DiffLineNumber(oldLineNumber = curOld++, newLineNumber = curNew++)
    }
  }
}

/** Returns true if this line is a basic Java or Kotlin import statement */
fun DiffLine.isImportStatement(): Boolean {
  return text.trimStart().startsWith("import ")
}

/**
 * Returns true if this chunk only inserts new lines (no deletions) and
 * the only lines being inserted start with "import ". Also includes lines which are blank.
 */
fun DiffChunk.isInsertedImportsOnly() : Boolean{
    // At least one added import is required, so a chunk that adds only blank lines or only context
    // is excluded.
    return lines.none { it.type == LineType.REMOVED } &&
      lines.any { it.type == LineType.ADDED && it.isImportStatement() } &&
      lines.all { it.type != LineType.ADDED || it.text.isBlank() || it.isImportStatement() }
}

/** Returns true if this chunk is purely adding import statements. */
fun DiffChunk.isPureImportAddition(): Boolean {
  // Blank added lines fail this check, so such chunks go through the splitting path instead.
  return oldLength == 0 &&
    lines.isNotEmpty() &&
    lines.all { it.type == LineType.ADDED && it.isImportStatement() }
}

/**
 * Splits this chunk into multiple chunks containing only the added import lines,
 * omitting any context or non-import lines. If this chunk is not considered a
 * [DiffChunk.isInsertedImportsOnly], or is already a [DiffChunk.isPureImportAddition],
 * returns the chunk as a singleton.
 */
fun DiffChunk.stripContextIfInsertedImportsOnly(): List<DiffChunk> {
  if (!isInsertedImportsOnly()) return listOf(this)
  if (isPureImportAddition()) {
    return listOf(this)
  }
  return buildList {
    // Cursors start at the chunk's own origin, so each emitted chunk keeps absolute line numbers
    // in the old and new text.
    var curOldLine = this@stripContextIfInsertedImportsOnly.oldStart
    var curNewLine = this@stripContextIfInsertedImportsOnly.newStart
    val currentRun = mutableListOf<DiffLine>()
    var runOldStart = curOldLine
    var runNewStart = curNewLine

    fun flushRun() {
      if (currentRun.isNotEmpty()) {
        add(
          DiffChunk(
            oldStart = runOldStart,
            oldLength = 0,
            newStart = runNewStart,
            newLength = currentRun.size,
            lines = currentRun.toList(),
          )
        )
        currentRun.clear()
      }
    }

    lines.forEach { line ->
      when (line.type) {
        LineType.ADDED -> {
          if (line.isImportStatement()) {
            // A run's start is captured only at its first import, so the emitted chunk begins
            // where that import sits in the new text.
            if (currentRun.isEmpty()) {
              runOldStart = curOldLine
              runNewStart = curNewLine
            }
            currentRun.add(line)
          } else {
            // A blank or other non-import addition ends the current run. Blank lines are therefore
            // never part of an emitted chunk.
            flushRun()
          }
          // Every added line advances the new-side cursor, even a non-import one that breaks the
          // run, so later runs stay correctly positioned.
          curNewLine++
        }
        LineType.REMOVED -> {
          flushRun()
          curOldLine++
        }

        LineType.CONTEXT -> {
          flushRun()
          curOldLine++
          curNewLine++
        }
      }
    }
    // This emits a run of imports that reaches the end of the chunk, since no later line is left
    // to trigger the flush.
    flushRun()
  }
}
