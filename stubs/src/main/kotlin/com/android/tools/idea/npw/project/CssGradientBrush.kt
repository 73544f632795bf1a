// Stand-in for the Android IDE's CSS-like gradient brush: a linear gradient at [angle] degrees through [colorStops] at
// [stops]; [radialShape] is not drawn.
package com.android.tools.idea.npw.project

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.cos
import kotlin.math.sin

class CssGradientBrush(private val angle: Double, private val colorStops: List<Color>, private val stops: List<Float>, radialShape: Float) : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val radians = Math.toRadians(angle)
    val half = Offset((cos(radians) * size.width / 2).toFloat(), (sin(radians) * size.height / 2).toFloat())
    val center = Offset(size.width / 2, size.height / 2)
    val sorted = colorStops.zip(stops).sortedBy { it.second }
    return LinearGradientShader(center - half, center + half, sorted.map { it.first }, sorted.map { it.second })
  }
}
