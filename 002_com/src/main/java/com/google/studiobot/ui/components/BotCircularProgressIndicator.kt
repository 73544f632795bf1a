/*
 * Draws a spinner of eight rounded bars with fading opacities, stepping the whole ring forward by
 * one bar's angle on a timer. A coroutine tied to the composition advances a frame index, and
 * reading it in the Canvas triggers each redraw. The big variant only forwards a fixed size.
 */
package com.google.studiobot.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Bar i gets alpha opacityList[i], so the final 0 leaves a gap in the ring.
 */
private val opacityList: List<Float> =
    listOf(1.0f, 0.93f, 0.78f, 0.69f, 0.62f, 0.48f, 0.38f, 0.0f)

private val framesCount: Int = opacityList.size

/**
 * With eight entries, each bar and each frame step is 45 degrees.
 */
private val degreesPerFrame: Float = 360.0f / framesCount

/**
 * Draws a ring of rounded bars on a Canvas, stepping the rotation one bar per frame.
 */
@Composable
fun BotCircularProgressIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    color: Color =
        if (JewelTheme.isDark) Color(0xFF6F737A) else Color(0xFFA8ADBD),
    frameTimeMs: Long = 125,
) {
  var frameIndex: Int by remember { mutableIntStateOf(0) }

  // A zero or negative frameTimeMs leaves the ring frozen on its current frame.
  LaunchedEffect(frameTimeMs, framesCount) {
    if (frameTimeMs > 0) {
      while (isActive) {
        delay(frameTimeMs.coerceAtLeast(1))
        // The modulo wraps the index, so frame 7 steps back to 0.
        frameIndex = (frameIndex + 1) % framesCount
      }
    }
  }

  Canvas(modifier.size(size)) {
    val snappedRotation = frameIndex * degreesPerFrame

    // For a 16 by 16 px canvas, each bar is 2 px wide, 4 px tall and starts 1 px from the top,
    // drawn at the top centre and then rotated about the centre.
    val diameter = this.size.minDimension
    val rectWidth = diameter * 0.125f
    val rectHeight = diameter * 0.25f

    rotate(snappedRotation) {
      for (i in 0 until framesCount) {
        rotate(i * degreesPerFrame) {
          val x = center.x - rectWidth / 2.0f
          val y = diameter * 0.0625f
          drawRoundRect(
              color = color.copy(alpha = opacityList[i]),
              topLeft = Offset(x, y),
              size = Size(rectWidth, rectHeight),
              cornerRadius = CornerRadius(diameter * 0.0625f),
          )
        }
      }
    }
  }
}

/**
 * Calls BotCircularProgressIndicator with size 32.dp.
 */
@Composable
fun BotCircularProgressIndicatorBig(
    modifier: Modifier = Modifier,
    color: Color =
        if (JewelTheme.isDark) Color(0xFF6F737A) else Color(0xFFA8ADBD),
    frameTimeMs: Long = 125,
) {
  BotCircularProgressIndicator(modifier, 32.dp, color, frameTimeMs)
}
