// Stand-in for Jewel's border and hover modifiers (org.jetbrains.jewel.foundation.modifier): a
// border drawn inside, centred on or outside the bounds, and a callback on pointer enter and exit.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke

/** Draws a [width] border of [color] in [shape], placed by [alignment] and grown by [expand]. */
fun Modifier.border(alignment: Stroke.Alignment, width: Dp, color: Color, shape: Shape = RectangleShape, expand: Dp = 0.dp): Modifier =
  drawWithCache {
    val strokePx = width.toPx()
    val grow =
      when (alignment) {
        Stroke.Alignment.Inside -> -strokePx / 2
        Stroke.Alignment.Center -> 0f
        Stroke.Alignment.Outside -> strokePx / 2
      } + expand.toPx()
    val outline = shape.createOutline(Size(size.width + 2 * grow, size.height + 2 * grow), layoutDirection, this)
    onDrawWithContent {
      drawContent()
      if (strokePx > 0f && color.alpha > 0f) translate(-grow, -grow) { drawOutline(outline, color, style = DrawStroke(strokePx)) }
    }
  }

/** Calls [onHover] with true when the pointer enters the element and false when it leaves. */
fun Modifier.onHover(onHover: (Boolean) -> Unit): Modifier =
  pointerInput(onHover) {
    awaitPointerEventScope {
      while (true) {
        when (awaitPointerEvent().type) {
          PointerEventType.Enter -> onHover(true)
          PointerEventType.Exit -> onHover(false)
        }
      }
    }
  }
