/*
 * Caches the rendered images for a grid of Material symbols, keyed by symbol name, in Compose
 * snapshot state maps, so readers of the grid recompose when an image or a failure arrives.
 * fetchOptionImageIfNeeded downloads the SVG off the calling thread and rasterizes it. It records
 * the style the image was drawn in, so a later call with a different style draws the image again.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.runtime.mutableStateMapOf
import com.google.studiobot.ui.api.PayloadController
import com.intellij.util.SVGLoader
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The symbol grid's images: each option's picture with the settings it was drawn in, or its failure. */
class MaterialIconSearchController : PayloadController {
  /**
   * Maps each name to its image and the style it was drawn in; each fetch compares that style to
   * decide whether to draw again.
   */
  val optionImages = mutableStateMapOf<String, Pair<BufferedImage, String>>()
  /**
   * Names whose last fetch failed. Only true is ever stored, and a later success removes the
   * entry.
   */
  val optionLoadFailures = mutableStateMapOf<String, Boolean>()

  /** Downloads and draws [name] unless it is already drawn in [style]. */
  suspend fun fetchOptionImageIfNeeded(name: String, style: String) {
    // Only the style is compared. A name drawn in another style is downloaded again, and a name
    // that failed before is retried on every call.
    if (optionImages[name]?.second == style) return
    try {
      // The download blocks, so it runs on Dispatchers.IO rather than on the caller's dispatcher.
      val svg = withContext(Dispatchers.IO) { downloadMaterialSymbolSvg(name, style) }
      optionImages[name] = SVGLoader.load(null, svg.byteInputStream(), 2f) as BufferedImage to style
      optionLoadFailures.remove(name)
    } catch (e: Exception) {
      // Any failure, whether in the network or in parsing, flags the name and leaves any earlier
      // image in place.
      optionLoadFailures[name] = true
    }
  }
}
