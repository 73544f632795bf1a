// Stand-in for the platform's UI scaling (com.intellij.ui.scale.JBUIScale): sizes are taken as they
// are, and the system scale is the screen's transform.
package com.intellij.ui.scale

import java.awt.Component
import java.awt.GraphicsEnvironment

object JBUIScale {
  /**
   * The size comes back unchanged, where the platform multiplies it by the user's scale factor.
   */
  @JvmStatic fun scale(size: Int): Int = size

  @JvmStatic
  fun sysScale(component: Component?): Float {
    val configuration = component?.graphicsConfiguration ?: if (GraphicsEnvironment.isHeadless()) return 1f else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
    return configuration.defaultTransform.scaleX.toFloat()
  }
}
