// Stand-in for the platform's editor markup model: the highlighters of the stand-in editor, painted
// under its text (in their attributes' background over their characters, or their lines' full width),
// and by their custom renderers. They follow the document's edits; the editor paints them again each
// time it lays out its text.
package com.intellij.idea

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.impl.StandinRangeMarker
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.Shape
import javax.swing.text.Highlighter
import javax.swing.text.JTextComponent
import java.util.concurrent.CopyOnWriteArrayList

class StandinMarkupModel(private val editor: StandinEditor) : MarkupModel {
  private inner class Highlight(start: Int, end: Int, override val layer: Int, override val textAttributes: TextAttributes?, override val targetArea: HighlighterTargetArea) :
    StandinRangeMarker(editor.document, start, end), RangeHighlighter {
    override var customRenderer: CustomHighlighterRenderer? = null
      set(value) {
        field = value
        repaint()
      }
    var tag: Any? = null
  }

  private val highlights = CopyOnWriteArrayList<Highlight>()

  override val allHighlighters: List<RangeHighlighter> get() = highlights

  override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
    Highlight(startOffset, endOffset, layer, textAttributes, targetArea).also {
      highlights += it
      highlights.sortBy(Highlight::layer)
      repaint()
    }

  override fun removeHighlighter(highlighter: RangeHighlighter) {
    highlighter.dispose()
    if (highlights.remove(highlighter)) (highlighter as Highlight).tag?.let(editor.textPane.highlighter::removeHighlight)
    repaint()
  }

  /** Puts the valid highlighters on the editor's text again, at their current ranges. */
  fun repaint() {
    val pane = editor.textPane
    for (highlight in highlights) highlight.tag?.let(pane.highlighter::removeHighlight)
    for (highlight in highlights.filter { it.isValid }) {
      val start = editor.toView(highlight.startOffset)
      val end = editor.toView(highlight.endOffset).coerceAtLeast(start)
      highlight.tag = pane.highlighter.addHighlight(start, end.coerceAtMost(pane.document.length), painter(highlight))
    }
    pane.repaint()
  }

  private fun painter(highlight: Highlight) =
    Highlighter.HighlightPainter { g: Graphics, p0: Int, p1: Int, _: Shape, c: JTextComponent ->
      val first = c.modelToView2D(p0)?.bounds ?: return@HighlightPainter
      val last = c.modelToView2D(p1)?.bounds ?: first
      // Only the background colour is painted; the attributes' foreground, font style, effects
      // such as underlines and boxes, and error-stripe marks are ignored, where the platform's
      // editor draws them all.
      highlight.textAttributes?.backgroundColor?.let { background ->
        g.color = background
        if (highlight.targetArea == HighlighterTargetArea.LINES_IN_RANGE) g.fillRect(0, first.y, c.width, last.y + last.height - first.y)
        else if (first.y == last.y) g.fillRect(first.x, first.y, last.x - first.x, first.height)
        else {
          g.fillRect(first.x, first.y, c.width - first.x, first.height)
          g.fillRect(0, first.y + first.height, c.width, last.y - first.y - first.height)
          g.fillRect(0, last.y, last.x, last.height)
        }
      }
      highlight.customRenderer?.paint(editor, highlight, g)
    }
}
