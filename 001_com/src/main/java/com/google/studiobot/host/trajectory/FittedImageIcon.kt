package com.google.studiobot.host.trajectory

import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.ImageUtil
import com.intellij.util.ui.StartupUiUtil
import java.awt.AlphaComposite
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.Icon
import kotlin.math.min

/**
 * An [Icon] that draws an arbitrary [image] **fit** inside a **square** [size]×[size] box, keeping the
 * image's aspect ratio. The image's longest side is scaled to [size], the shorter side proportionally,
 * the result **centered** with transparent padding elsewhere.
 *
 * Which colors it uses depend on [isMonochromatic]:
 * - True → icon is repainted with the theme's [JBColor.foreground] (without coloring transparent pixels)
 * - False → icon keeps its own colors.
 *
 * `size` is a logical-pixel (96‑DPI) base value that is scaled to device pixels via [JBUIScale].
 */
internal class FittedImageIcon(private val image: Image, private val size: Int, private val isMonochromatic: Boolean) : Icon {

  override fun getIconWidth(): Int = JBUIScale.scale(size)

  override fun getIconHeight(): Int = JBUIScale.scale(size)

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // Default mode, paint as-is
    if (!isMonochromatic) {
      paintFitted(g, x, y)
      return
    }

    // For "mono" icons, render into an offscreen ARGB image, then use SrcIn composite:
    // final color is only applied to pixels already opaque, keeping the shape of the icon.
    val w = iconWidth

    // Created from g so the buffer matches the target's device scale; its width and height are
    // both iconWidth because the icon is square.
    val buffer = ImageUtil.createImage(g, w, w, BufferedImage.TYPE_INT_ARGB)
    val bufferGraphics = buffer.createGraphics()
    try {
      // The fitted image must be drawn first: SrcIn keeps only the alpha already in the buffer, so
      // filling before drawing would leave nothing visible.
      paintFitted(bufferGraphics, 0, 0)
      // SrcIn replaces each pixel's color with the fill color while keeping that pixel's alpha, so
      // transparent pixels stay transparent.
      bufferGraphics.composite = AlphaComposite.SrcIn
      bufferGraphics.color = JBColor.foreground()
      bufferGraphics.fillRect(0, 0, w, w)
    } finally {
      bufferGraphics.dispose()
    }
    StartupUiUtil.drawImage(g, buffer, x, y, null)
  }

  /** Draws [image] fit-to-square with bicubic interpolation. */
  private fun paintFitted(g: Graphics, x: Int, y: Int) {
    val imageWidth = image.getWidth(null)
    val imageHeight = image.getHeight(null)
    // An image still loading or broken reports -1 or 0; drawing it would divide by zero in the
    // scale below.
    if (imageWidth <= 0 || imageHeight <= 0) return
    val w = iconWidth
    // The smaller ratio fits the longer side. Example: a 64×32 image in a 32 px box gives scale
    // 0.5, drawn 32×16 and offset 8 px vertically.
    val scale = min(w / imageWidth.toDouble(), w / imageHeight.toDouble())
    val drawWidth = (imageWidth * scale).toInt()
    val drawHeight = (imageHeight * scale).toInt()
    val scaledGraphics = g.create() as Graphics2D
    try {
      scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
      scaledGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
      scaledGraphics.drawImage(image, x + (w - drawWidth) / 2, y + (w - drawHeight) / 2, drawWidth, drawHeight, null)
    } finally {
      scaledGraphics.dispose()
    }
  }
}
