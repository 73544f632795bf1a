// Stand-in for Jewel's Swing bridge helpers (org.jetbrains.jewel.bridge): read sizes, insets, arcs
// and colours from the Swing look and feel's defaults (UIManager) and convert AWT colours.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import javax.swing.UIManager

fun java.awt.Color.toComposeColor(): Color = Color(red, green, blue, alpha)

fun java.awt.Color?.toComposeColorOrUnspecified(): Color = this?.toComposeColor() ?: Color.Unspecified

/** The integer under [key] as dp, or [Dp.Unspecified] when the key holds no integer. */
fun retrieveIntAsDpOrUnspecified(key: String): Dp = (UIManager.get(key) as? Int)?.dp ?: Dp.Unspecified

/** The integer under [key] as dp; [default] when the key holds none, and an error without a default. */
fun retrieveIntAsDp(key: String, default: Dp? = null): Dp =
  (UIManager.get(key) as? Int)?.dp ?: default ?: error("Theme key $key holds no integer")

/** An arc (a corner diameter) under [key] as a corner size of half of it, or [defaultValue]. */
fun retrieveArcAsCornerSizeOrDefault(key: String, defaultValue: CornerSize): CornerSize =
  (UIManager.get(key) as? Int)?.let { CornerSize((it / 2f).dp) } ?: defaultValue

/** The insets under [key] as padding, or [defaultValue] (no padding when it is null). */
fun retrieveInsetsAsPaddingValues(key: String, defaultValue: PaddingValues? = null): PaddingValues =
  UIManager.getInsets(key)?.let { PaddingValues(start = it.left.dp, top = it.top.dp, end = it.right.dp, bottom = it.bottom.dp) }
    ?: defaultValue
    ?: PaddingValues(0.dp)
