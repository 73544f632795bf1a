// Stand-in for the IntelliJ Platform's icon loader (com.intellij.openapi.util.IconLoader): loads an
// SVG or PNG icon from the class path of the given class and draws it 16 high and
// 16 wide, or wider as a wide SVG is (SVG through the served jsvg library).
package com.intellij.openapi.util

import com.github.weisj.jsvg.parser.SVGLoader
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.imageio.ImageIO
import javax.swing.Icon

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon = SvgOrImageIcon(path, aClass)

  /** An icon of the class path; [path] names it. */
  class SvgOrImageIcon(val path: String, private val aClass: Class<*>) : Icon {
    private val resource by lazy {
      aClass.getResource(if (path.startsWith("/")) path else "/$path") ?: error("Icon not found: $path")
    }
    private val svg by lazy { if (path.endsWith(".svg")) SVGLoader().load(resource) else null }
    private val image by lazy { if (svg == null) ImageIO.read(resource) else null }

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.translate(x, y)
        val document = svg
        if (document != null) {
          val size = document.size()
          g2.scale(iconWidth / size.width.toDouble(), iconHeight / size.height.toDouble())
          document.render(c as? javax.swing.JComponent, g2)
        } else {
          g2.drawImage(image, 0, 0, iconWidth, iconHeight, null)
        }
      } finally {
        g2.dispose()
      }
    }

    /** 16 wide, or as much wider as the SVG is (a word icon). */
    override fun getIconWidth() = svg?.size()?.let { Math.round(16 * it.width / it.height) } ?: 16

    // Always 16 high, where the platform draws an icon at its own size.
    override fun getIconHeight() = 16

    override fun toString() = path
  }
}
