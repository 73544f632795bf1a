/*
 * Draws highlights for text inserted into an editor range, compared with the original content. It
 * adds a tinted full-line highlighter on layer 5900 for each line the range covers, and an
 * exact-range highlighter on layer 5901 for each word-level diff fragment. Each update keeps the
 * full-line highlighters whose line is still wanted, removes the rest, and rebuilds every
 * exact-range highlighter. The word diff is cached in lastWordDiff and is computed with
 * getWordDiffs from the range's current text only when no cached diff exists. Once disposed,
 * updates do nothing.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.ColorUtil
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class InsertedLineHighlighter(
  private val editor: Editor,
  private val range: RangeMarker,
  private val originalContent: String,
) : Disposable {

  /**
   * Holds both kinds of highlighter; this class adds them to the editor's markup model and removes
   * them on recreateAll and dispose.
   */
  private var currentHighlighters: Set<RangeHighlighter> = emptySet()
  private var isDisposed = false
  /**
   * Fragment offsets on side 2 are relative to the start of the range, not the document.
   */
  private var lastWordDiff: List<DiffFragment>? = null

  init {
    updateHighlightedLines(false)
  }

  /**
   * A null wordDiff keeps the cached diff. isOnlyInsertions set to true wants no lines, so every
   * full-line highlighter is removed and only word highlights are drawn.
   */
  fun update(wordDiff: List<DiffFragment>?, isOnlyInsertions: Boolean = false) {
    if (wordDiff != null) {
      lastWordDiff = wordDiff
    }
    updateHighlightedLines(isOnlyInsertions)
  }

  /**
   * Clears without repainting, so the next update recomputes the diff from the current range text.
   */
  fun recreateAll() {
    currentHighlighters.forEach { editor.markupModel.removeHighlighter(it) }
    currentHighlighters = emptySet()
    lastWordDiff = null
  }

  private fun updateHighlightedLines(isOnlyInsertions: Boolean) {
    if (isDisposed) return

    // Mutable so reused lines can be struck off, leaving only the lines that still need a new
    // highlighter.
    val newLinesToHighlight =
      (if (isOnlyInsertions) emptySet() else this.getLinesToHighlight()).toMutableSet()
    val existingHighlighters = currentHighlighters
    val newHighlighters = mutableListOf<RangeHighlighter>()

    for (highlighter in existingHighlighters) {
      // Exact-range highlighters are always removed here and rebuilt from the diff below.
      if (highlighter.targetArea == HighlighterTargetArea.EXACT_RANGE) {
        editor.markupModel.removeHighlighter(highlighter)
        continue
      }
      // A highlighter is reused only while it spans exactly one full line; if the line's text grew
      // past the highlighter's end, it is replaced.
      val lineNum = highlighter.getSingleSpannedLine()
      if (lineNum != null && newLinesToHighlight.contains(lineNum)) {
        newHighlighters.add(highlighter)
        newLinesToHighlight.remove(lineNum)
      } else {
        editor.markupModel.removeHighlighter(highlighter)
      }
    }

    for (lineNumber in newLinesToHighlight) {
      newHighlighters.add(createHighlighter(lineNumber))
    }

    if (range.isValid) {
      val wordDiff = lastWordDiff ?: getWordDiffs(originalContent, range.document.getText(range.textRange))
      lastWordDiff = wordDiff
      val rangeStart = range.startOffset

      for (fragment in wordDiff) {
        // Example: if the range starts at offset 100, a fragment spanning 3 to 7 is highlighted
        // from 103 to 107.
        val start = rangeStart + fragment.startOffset2
        val end = rangeStart + fragment.endOffset2
        // Skips empty fragments and those reaching outside the range, such as a cached diff that
        // is older than a range which later shrank.
        if (start < end && start >= rangeStart && end <= range.endOffset) {
          val attributes = TextAttributes().apply {
            backgroundColor =
              editor.colorsScheme.getAttributes(AgentDrawerSuggestionControl.newTextAttributesKey).backgroundColor
          }
          val highlighter = editor.markupModel.addRangeHighlighter(
            start,
            end,
            5901,
            attributes,
            HighlighterTargetArea.EXACT_RANGE
          )
          newHighlighters.add(highlighter)
        }
      }
    }

    currentHighlighters = newHighlighters.toSet()
  }

  /**
   * An empty line counts, because its start and end offsets are equal.
   */
  private fun RangeHighlighter.getSingleSpannedLine(): Int? {
    if (!isValid) return null

    val startLine = document.getLineNumber(startOffset)
    val endLine = document.getLineNumber(endOffset)
    if (startLine != endLine) return null

    val isFullLine =
      document.getLineStartOffset(startLine) == startOffset &&
        document.getLineEndOffset(startLine) == endOffset

    return if (isFullLine) startLine else null
  }

  private fun getLinesToHighlight(): IntRange {
    // An invalid or empty range gives no lines.
    if (!range.isValid || range.startOffset == range.endOffset) {
      return IntRange.EMPTY
    }

    val document = editor.document
    val startLine = document.getLineNumber(range.startOffset)
    var endLine = document.getLineNumber(range.endOffset)

    if (endLine > startLine && document.getLineStartOffset(endLine) == range.endOffset) {
      endLine--
    }

    return startLine..endLine
  }

  private fun createHighlighter(line: Int): RangeHighlighter {
    val document = editor.document
    val lineStart = document.getLineStartOffset(line)
    // Use getLineEndOffset to ensure it's a "full line" highlight
    val lineEnd = document.getLineEndOffset(line)

    val baseBackgroundColor =
      editor.colorsScheme.getAttributes(AgentDrawerSuggestionControl.newTextAttributesKey).backgroundColor

    return editor.markupModel
      .addRangeHighlighter(
        /* startOffset = */ lineStart,
        /* endOffset = */ lineEnd,
        /* layer = */ 5900,
        /* textAttributes = */ TextAttributes().apply {
          // Blends the key's color toward the editor's default background with a 0.4 balance, so
          // line tint differs from the unblended word tint. The result stays null when the key has
          // no background.
          backgroundColor =
            baseBackgroundColor?.let { ColorUtil.mix(it, editor.colorsScheme.defaultBackground, 0.4) }
        },
        /* targetArea = */ HighlighterTargetArea.LINES_IN_RANGE,
      )
      .apply {
        // Paints the highlight across the full editor width
        customRenderer = InsertedLineHighlighterRenderer(AgentDrawerSuggestionControl.newTextAttributesKey)
      }
  }

  override fun dispose() {
    // Set first so that any later update call returns early.
    isDisposed = true
    currentHighlighters.forEach { editor.markupModel.removeHighlighter(it) }
    currentHighlighters = emptySet()
  }
}
