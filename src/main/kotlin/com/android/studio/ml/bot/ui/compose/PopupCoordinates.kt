/*
 * Converts between positions in Compose device pixels and Swing screen coordinates. Each function
 * reads the component's GraphicsConfiguration bounds and its JBUIScale.sysScale. relativeToDisplay
 * also reads locationOnScreen, which AWT allows only while the component is showing.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import com.intellij.ui.scale.JBUIScale
import java.awt.Component
import java.awt.Point
import kotlin.math.roundToInt

// Compose lays out in device pixels, Swing places windows in screen coordinates; a display is the
// screen [owner] is on, in device pixels from its top left corner.

/** The size of [this]'s screen in device pixels. */
fun Component.displaySize(): IntSize {
  val scale = JBUIScale.sysScale(this)
  val bounds = graphicsConfiguration.bounds
  // For example, a 1440×900 screen at scale 2 gives 2880×1800.
  return IntSize((bounds.width * scale).roundToInt(), (bounds.height * scale).roundToInt())
}

/** This rect of [owner]'s Compose root, placed on [owner]'s display. */
fun IntRect.relativeToDisplay(owner: Component): IntRect {
  val scale = JBUIScale.sysScale(owner)
  val onScreen = owner.locationOnScreen
  val screen = owner.graphicsConfiguration.bounds
  // Shifts by the owner's offset from its screen's corner, scaled. For example, an owner at screen
  // x 2100 on a display starting at 1920, at scale 2, shifts by 360.
  return translate(((onScreen.x - screen.x) * scale).roundToInt(), ((onScreen.y - screen.y) * scale).roundToInt())
}

/** This point of [owner]'s display, in screen coordinates. */
fun IntOffset.toScreenPoint(owner: Component): Point {
  val scale = JBUIScale.sysScale(owner)
  val screen = owner.graphicsConfiguration.bounds
  // Does the inverse: divides by the scale, then adds the screen's origin. For example, x 360 at
  // scale 2 on a display at 1920 gives 2100.
  return Point(screen.x + (x / scale).roundToInt(), screen.y + (y / scale).roundToInt())
}
