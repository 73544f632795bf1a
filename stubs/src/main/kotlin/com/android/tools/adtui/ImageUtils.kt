// Stand-in for the Android IDE's image helpers (com.android.tools.adtui.ImageUtils).
package com.android.tools.adtui

import java.awt.Color
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage

object ImageUtils {
  /** [image] clipped to the ellipse that fills it, the rest [background] (transparent if null). */
  @JvmStatic
  fun ellipticalClip(image: BufferedImage, background: Color?): BufferedImage {
    val result = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
    with(result.createGraphics()) {
      if (background != null) {
        color = background
        fillRect(0, 0, image.width, image.height)
      }
      clip = Ellipse2D.Double(0.0, 0.0, image.width.toDouble(), image.height.toDouble())
      drawImage(image, 0, 0, null)
      dispose()
    }
    return result
  }
}
