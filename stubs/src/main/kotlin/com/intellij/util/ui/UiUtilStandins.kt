// Stand-in for the platform's Swing helpers (com.intellij.util.ui.UIUtil, ImageUtil, StartupUiUtil):
// the look and feel's panel colour, the help texts' grey, images for offscreen painting, and drawing them.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Graphics
import java.awt.Image
import java.awt.image.BufferedImage
import java.awt.image.ImageObserver
import javax.swing.UIManager

object UIUtil {
  @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color.WHITE

  /** The grey of help texts beside a control. */
  @JvmStatic fun getContextHelpForeground(): Color = Color.GRAY
}

object ImageUtil {
  @JvmStatic fun toBufferedImage(image: Image): BufferedImage =
    image as? BufferedImage ?: BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() } }

  /**
   * [g] is ignored here, so the image is plain pixels, whereas the platform's ImageUtil uses it to
   * make a HiDPI-scaled image.
   */
  @JvmStatic fun createImage(g: Graphics?, width: Int, height: Int, type: Int): BufferedImage = BufferedImage(width, height, type)
}

object StartupUiUtil {
  @JvmStatic fun drawImage(g: Graphics, image: Image, x: Int, y: Int, observer: ImageObserver?) {
    g.drawImage(image, x, y, observer)
  }
}
