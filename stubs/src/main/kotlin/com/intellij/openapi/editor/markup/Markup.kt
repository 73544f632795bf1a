// Stand-in for the platform's editor markup (com.intellij.openapi.editor.markup): highlighters of
// document ranges that an editor paints under its text, in their text attributes' background or by
// a custom renderer.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import java.awt.Graphics

/** What a highlighter covers: its exact characters, or the whole lines it touches. */
enum class HighlighterTargetArea {
  EXACT_RANGE,
  LINES_IN_RANGE,
}

/** When a custom renderer paints: after the editor's background, under the text. */
enum class CustomHighlighterOrder {
  /**
   * The platform also has other orders, such as AFTER_TEXT; this stub has only this one.
   */
  AFTER_BACKGROUND,
}

/** Paints a highlighter itself. */
interface CustomHighlighterRenderer {
  fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)

  fun getOrder(): CustomHighlighterOrder = CustomHighlighterOrder.AFTER_BACKGROUND
}

/** A highlighted range of an editor's document. */
interface RangeHighlighter : RangeMarker {
  val layer: Int
  val targetArea: HighlighterTargetArea
  val textAttributes: TextAttributes?
  var customRenderer: CustomHighlighterRenderer?
}

/** The highlighters of an editor. */
interface MarkupModel {
  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter

  fun removeHighlighter(highlighter: RangeHighlighter)

  /**
   * A list here; the platform returns an array.
   */
  val allHighlighters: List<RangeHighlighter>
}
