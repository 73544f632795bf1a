/*
 * Draws parts of a diff view in Compose: a gutter of colour squares, the line area of a text
 * layout, and a horizontal scrollbar. ColorGutter takes rectangles already placed in pixels and
 * only paints them, and getRectForLinesOrNull yields rectangles of the kind it paints.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult

/** The column beside a diff with a square of each colour its code writes, at the colour's line. */
@Composable
internal fun ColorGutter(colorsProvider: () -> List<Pair<Rect, Color>>, cornerRadius: CornerRadius) {
  // The provider is called on every composition. An empty result draws nothing, not even the
  // column.
  val previews = colorsProvider()
  if (previews.isEmpty()) return
  // The canvas is as tall as the lowest square's bottom, converted from pixels to dp, so that
  // every square fits.
  val height = with(LocalDensity.current) { previews.maxOf { it.first.bottom }.toDp() }
  Canvas(Modifier.width(DiffDrawingUtils.COLOR_GUTTER_WIDTH_DP).height(height)) {
    for ((rect, color) in previews) drawRoundRect(color, rect.topLeft, rect.size, cornerRadius)
  }
}

/** The area of the laid-out lines [startLine] to [endLine], as wide as the layout; null for lines it does not have. */
internal fun getRectForLinesOrNull(layout: TextLayoutResult, startLine: Int, endLine: Int): Rect? =
  if (startLine < 0 || startLine > endLine || endLine >= layout.lineCount) null
  else Rect(0f, layout.getLineTop(startLine), layout.size.width.toFloat(), layout.getLineBottom(endLine))

/** The scrollbar of a diff that scrolls sideways, along the bottom of its box. */
@Composable
fun BoxScope.DiffHorizontalScrollbar(horizontalScrollState: ScrollState, modifier: Modifier = Modifier) {
  // Fills the width of the box and sits at its bottom start, on top of the diff's content.
  HorizontalScrollbar(rememberScrollbarAdapter(horizontalScrollState), modifier.align(Alignment.BottomStart).fillMaxWidth())
}
