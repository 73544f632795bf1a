/*
 * Makes the rotating sweep gradient shown while an agent is thinking. It picks colours by theme
 * and builds a shader for each size and rotation asked for.
 */
package com.android.studio.ml.bot.ui.compose.shaders

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SweepGradientShader
import androidx.compose.ui.graphics.skiaShader
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Shader

/** Whether an effect is showing or has been turned off. */
enum class EffectVisibility {
  Visible,
  Invisible,
}

/** Makes a shader for an area of a size, turned by a fraction of a full rotation. */
fun interface RotatingShaderFactory {
  fun createShader(size: Size, rotationOffset: Float): Shader
}

/**
 * The "thinking" gradient: blue, purple and pink swept around the centre, turned by the rotation
 * offset (0 to 1 is one full turn). Dark themes get brighter colours.
 */
fun thinkingSweepGradientShaderFactory(isDark: Boolean): RotatingShaderFactory {
  // The first colour is repeated at the end so that the sweep closes without a seam at the full
  // turn.
  val colors =
    if (isDark) listOf(Color(0xFF548AF7), Color(0xFFA571E6), Color(0xFFE55765), Color(0xFF548AF7))
    else listOf(Color(0xFF3574F0), Color(0xFF834DF0), Color(0xFFDB3B4B), Color(0xFF3574F0))
  return RotatingShaderFactory { size, rotationOffset ->
    val center = Offset(size.width / 2, size.height / 2)
    // The offset becomes degrees and turns the gradient about the centre: 0.25 gives 90 degrees
    // and 1 brings it back to the start. The centre follows the size passed on each call.
    SweepGradientShader(center, colors).skiaShader.makeWithLocalMatrix(Matrix33.makeRotate(rotationOffset * 360f, center.x, center.y))
  }
}
