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

  /** The pixels where [a] and [b] differ in red over a faded [b]; the images must be the same size. */
  @JvmStatic
  fun createDiffImage(a: BufferedImage, b: BufferedImage): BufferedImage {
    require(a.width == b.width && a.height == b.height) { "Images differ in size" }
    val result = BufferedImage(a.width, a.height, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until a.height) for (x in 0 until a.width) {
      val same = a.getRGB(x, y) == b.getRGB(x, y)
      result.setRGB(x, y, if (same) (b.getRGB(x, y) and 0xFFFFFF) or 0x40000000 else 0xFFFF0000.toInt())
    }
    return result
  }
}
