// Stand-in for Jewel's UI basics (org.jetbrains.jewel.ui): orientation, the typography scale of the
// current theme and the focus outline drawn around focused controls.
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.theme.JewelTheme

enum class Orientation { Horizontal, Vertical }

/** Text styles derived from the theme's default text style. */
class Typography(base: TextStyle) {
  val regular: TextStyle = base
  val medium: TextStyle = base.copy(fontSize = 12.sp, lineHeight = 15.sp)
  val small: TextStyle = base.copy(fontSize = 11.sp, lineHeight = 14.sp)
  val labelTextStyle: TextStyle = base
  /**
   * This stub has only the h1, h2 and h4 heading styles, whereas Jewel's typography also defines
   * h0 and h3.
   */
  val h1TextStyle: TextStyle = base.copy(fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
  val h2TextStyle: TextStyle = base.copy(fontSize = 17.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold)
  val h4TextStyle: TextStyle = base.copy(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
}

val JewelTheme.Companion.typography: Typography
  @Composable @ReadOnlyComposable get() = Typography(defaultTextStyle)

/** Draws the theme's focus outline around the element while [showOutline] is true. */
@Composable
fun Modifier.focusOutline(
  showOutline: Boolean,
  outlineShape: Shape = RectangleShape,
  alignment: Stroke.Alignment = Stroke.Alignment.Outside,
  expand: Dp = 0.dp,
): Modifier =
  if (showOutline) border(alignment, JewelTheme.globalMetrics.outlineWidth, JewelTheme.globalColors.outlines.focused, outlineShape, expand)
  else this
