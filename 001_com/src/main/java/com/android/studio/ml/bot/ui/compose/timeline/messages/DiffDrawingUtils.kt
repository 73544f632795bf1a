/*
 * Places small color swatches beside laid-out text: each color match's character offset is mapped
 * to its line in the text layout, and a square is centered vertically on that line at a fixed left
 * position. The dp constants size that gutter, while the function takes plain float sizes.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

import com.google.aiplugin.primitives.ColorMatch

internal object DiffDrawingUtils {
  internal val COLOR_PREVIEW_SIZE_DP = 10.dp
  internal val COLOR_PREVIEW_LEFT_PADDING_DP = 4.dp
  internal val COLOR_PREVIEW_RIGHT_PADDING_DP = 2.dp
  /**
   * Gutter width is the swatch plus both paddings: 4 + 10 + 2 = 16 dp.
   */
  internal val COLOR_GUTTER_WIDTH_DP = COLOR_PREVIEW_LEFT_PADDING_DP + COLOR_PREVIEW_SIZE_DP + COLOR_PREVIEW_RIGHT_PADDING_DP
  internal val COLOR_PREVIEW_CORNER_RADIUS_DP = 2.dp

  fun createColorPreviewRects(
    textLayoutResult: TextLayoutResult,
    colors: List<ColorMatch>,
    topPadding: Float,
    previewSize: Float,
    leftPadding: Float,
  ): List<Pair<Rect, Color>> {
    return colors.mapNotNull { colorMatch ->
      if (colorMatch.offset < textLayoutResult.layoutInput.text.length) {
        val line = textLayoutResult.getLineForOffset(colorMatch.offset)
        val lineTop = textLayoutResult.getLineTop(line)
        val lineBottom = textLayoutResult.getLineBottom(line)
        // Example: a line spanning 20 to 40 with topPadding 8 centers at 38, so a 10-wide swatch
        // starts at 33.
        val previewCenterY = (lineTop + lineBottom) / 2 + topPadding
        val previewRect = Rect(
          Offset(
            leftPadding,
            previewCenterY - previewSize / 2,
          ),
          Size(previewSize, previewSize),
        )
        Pair(previewRect, colorMatch.color)
      } else {
        null
      }
    }
  }
}
