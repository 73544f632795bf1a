// Stand-in for Jewel's resource painters (org.jetbrains.jewel.ui.painter): loads an SVG (drawn with
// the served jsvg library) or a raster image from the class path into a Compose painter.
package org.jetbrains.jewel.ui.painter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.Color
import com.github.weisj.jsvg.parser.SVGLoader
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** Paints the image at [path] (with or without a leading slash) found through [classLoader]. */
class ResourcePainterProvider(val path: String, vararg val classLoaders: ClassLoader) {
  @Composable
  fun getPainter(): State<Painter> = remember(path) { mutableStateOf(loadPainter(path, classLoaders.toList())) }

  companion object {
    private const val SVG_RASTER_SIZE = 64
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    /** The image at [path], or a transparent painter when no class loader has it. */
    fun loadPainter(path: String, classLoaders: List<ClassLoader>): Painter {
      val bitmap = loadBitmap(path, classLoaders) ?: return ColorPainter(Color.Transparent)
      return BitmapPainter(bitmap)
    }

    fun loadBitmap(path: String, classLoaders: List<ClassLoader>): ImageBitmap? {
      val relative = path.trimStart('/')
      cache[relative]?.let { return it }
      val url = classLoaders.firstNotNullOfOrNull { it.getResource(relative) } ?: return null
      val image =
        if (relative.endsWith(".svg", ignoreCase = true)) {
          val document = SVGLoader().load(url) ?: return null
          val size = document.size()
          // An SVG is rasterised once to a bitmap whose shorter side is 64 px, so a 16×16 document
          // scales by 4 to 64×64, and that bitmap is cached. Jewel paints SVGs as vectors, so
          // icons drawn much larger than 64 px blur here.
          val scale = SVG_RASTER_SIZE / minOf(size.width, size.height)
          BufferedImage((size.width * scale).toInt().coerceAtLeast(1), (size.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB).also {
            val g = it.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.scale(scale.toDouble(), scale.toDouble())
            document.render(null, g)
            g.dispose()
          }
        } else {
          url.openStream().use { ImageIO.read(it) } ?: return null
        }
      return image.toComposeImageBitmap().also { cache[relative] = it }
    }
  }
}
