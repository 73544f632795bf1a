/*
 * Paints a line highlighter as a band across the whole visible editor width, at the line of the
 * highlighter's start offset. It is drawn after the background, using the attribute key's current
 * background color at 40% alpha. Nothing is painted when the highlighter is invalid, the key has
 * no background, or the graphics is not a Graphics2D. The previous composite is restored in
 * finally, so other painting keeps its opacity.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.CustomHighlighterOrder
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import java.awt.AlphaComposite
import java.awt.Graphics
import java.awt.Graphics2D
import org.jetbrains.annotations.VisibleForTesting

/**
 * Renders a highlight behind the full editor width for inserted lines.
 */
@VisibleForTesting
internal class InsertedLineHighlighterRenderer(private val textAttributesKey: TextAttributesKey) :
  CustomHighlighterRenderer {

  override fun getOrder() = CustomHighlighterOrder.AFTER_BACKGROUND

  override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
    if (!highlighter.isValid) return
    val backgroundColor =
      editor.colorsScheme.getAttributes(textAttributesKey).backgroundColor ?: return
    val g2d = g as? Graphics2D ?: return

    val oldComposite = g2d.composite
    try {
      g2d.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)

      val visibleArea = editor.scrollingModel.visibleArea
      // The band is one lineHeight tall, so only the start line is painted even if the highlighter
      // spans several lines.
      val y = editor.offsetToXY(highlighter.startOffset).y

      g2d.color = backgroundColor
      g2d.fillRect(visibleArea.x, y, visibleArea.width, editor.lineHeight)
    } finally {
      g2d.composite = oldComposite
    }
  }
}
