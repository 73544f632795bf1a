// Stand-in for the platform's SVG rasterizer (com.intellij.util.SVGLoader): draws an SVG document
// into an image at a scale, through the served jsvg library.
package com.intellij.util

import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.InputStream
import java.net.URL

object SVGLoader {
  @JvmStatic
  fun load(url: URL?, stream: InputStream, scale: Float): Image {
    val document = com.github.weisj.jsvg.parser.SVGLoader().load(stream, url?.toURI(), com.github.weisj.jsvg.parser.LoaderContext.createDefault()) ?: throw java.io.IOException("Not an SVG document: $url")
    val size = document.size()
    val image = BufferedImage((size.width * scale).toInt().coerceAtLeast(1), (size.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g.scale(scale.toDouble(), scale.toDouble())
      document.render(null, g)
    } finally {
      g.dispose()
    }
    return image
  }
}
