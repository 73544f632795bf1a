/*
 * Draws fading scrims over a scrolled view's top and bottom edges, after its content, to show that
 * content goes on beyond them.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fades the top and bottom edges of a vertically scrolled view into [color] where more of its
 * content lies beyond them, as [adapter] tells.
 */
fun Modifier.verticalScrollScrim(adapter: ScrollbarAdapter, color: Color, height: Dp = 16.dp): Modifier = drawWithContent {
  drawContent()
  // Each band is at most half the view's height, so the two never overlap: a 20px view with 16dp
  // bands gets 10px bands.
  val h = height.toPx().coerceAtMost(size.height / 2)
  if (adapter.scrollOffset > 0) {
    drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, h), size = Size(size.width, h))
  }
  // The one-pixel allowance keeps the bottom fade hidden when the view is at its end but the sizes
  // differ by less than a pixel.
  if (adapter.scrollOffset + adapter.viewportSize < adapter.contentSize - 1) {
    drawRect(Brush.verticalGradient(listOf(Color.Transparent, color), size.height - h, size.height), Offset(0f, size.height - h), Size(size.width, h))
  }
}
