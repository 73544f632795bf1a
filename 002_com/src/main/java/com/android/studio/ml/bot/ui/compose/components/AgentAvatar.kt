package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SVGLoader
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.HttpRequests
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentMap
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

private val LOG = Logger.getInstance("com.android.studio.ml.bot.ui.compose.components.AgentAvatar")

/**
 * 2 MiB (2 * 1024 * 1024 = 2,097,152 bytes); larger local files are skipped rather than decoded.
 */
@VisibleForTesting internal const val MAX_LOCAL_ICON_BYTES = 2L * 1024 * 1024

/** SVG to Bitmap using IntelliJ's SVG renderer; returns null if the SVG cannot be rendered. */
private fun loadSvgToComposeBitmap(stream: InputStream): ImageBitmap? {
  return try {
    // Rendered at a 4.0 scale so the bitmap stays sharp when shrunk to avatar size.
    val img = SVGLoader.load(null, stream, 4.0f)
    img.toComposeImageBitmap()
  } catch (e: Exception) {
    // Any render failure is swallowed here, so callers only ever see null.
    null
  }
}

/** Loads a local avatar (file URL or plain path), converting SVGs via the IDE renderer. */
@VisibleForTesting
internal fun loadLocalFile(url: String): ImageBitmap? {
  // Reject UNC / UNC-like paths.
  if (url.startsWith("\\\\") || url.startsWith("//")) return null

  val path: Path =
    try {
      // If it starts with "file:", we use Paths.get(URI) to handle it.
      // Otherwise, it's a plain path, but we still validate it.
      if (url.startsWith("file:", true)) {
        val uri = URI(url)
        // Restrict to an empty authority or a localhost authority.
        val authority = uri.authority
        // Only an empty or "localhost" authority is accepted; any other host would point at a
        // remote share.
        if (!authority.isNullOrEmpty() && !"localhost".equals(uri.authority, true)) return null
        // After host parsing, the rest of the path could still be a UNC.
        if (uri.path?.startsWith("//") == true) return null
        if (uri.path?.startsWith("\\\\") == true) return null

        Paths.get(uri)
      } else {
        // Plain path: validate against UNC-ness before touching the filesystem.
        Paths.get(url)
      }
    } catch (e: Exception) {
      return null
    }
  val pathStr = path.toString()
  // Checked again on the resolved path, since parsing a file URI or plain path can still yield a
  // UNC-style string.
  if (pathStr.startsWith("\\\\") || pathStr.startsWith("//")) return null

  // Directories, missing paths and other non-regular files yield null before their size is read.
  if (!Files.isRegularFile(path)) return null

  // Skip files above the size limit.
  if (Files.size(path) > MAX_LOCAL_ICON_BYTES) {
    LOG.warn("Ignoring avatar at $path: ${Files.size(path)} bytes exceeds the $MAX_LOCAL_ICON_BYTES byte limit")
    return null
  }
  Files.newInputStream(path).use { stream ->
    return if (path.fileName.toString().endsWith(".svg", true)) {
      loadSvgToComposeBitmap(stream)
    } else {
      ImageIO.read(stream)?.toComposeImageBitmap()
    }
  }
}

/**
 * Values are soft references, so entries may vanish under memory pressure and a URL can be loaded
 * again later.
 */
private val avatarCache: ConcurrentMap<String, Result<ImageBitmap?>> =
  ContainerUtil.createConcurrentSoftValueMap()

/**
 * Internal helper to fetch and decode an avatar image from a URL, resource or local file. SVG data
 * is converted to an ImageBitmap via IntelliJ's SVGLoader. Raster data is decoded and converted via
 * ImageIO. Resources are looked up via multiple classloader strategies.
 */
private suspend fun loadAvatarImage(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
  try {
    when {
      url.startsWith("resource:") -> {
        val rawPath = url.removePrefix("resource:")
        // "resource:foo.png" and "resource:/foo.png" both resolve to "/foo.png".
        val resourcePath = if (rawPath.startsWith("/")) rawPath else "/$rawPath"
        var stream = AgentAvatarAnchor::class.java.getResourceAsStream(resourcePath)
        if (stream == null) {
          // The class's own loader is tried first with an absolute path; the context and class
          // loaders take the path without its leading slash, as ClassLoader lookups expect.
          stream = Thread.currentThread().contextClassLoader?.getResourceAsStream(resourcePath.removePrefix("/"))
        }
        if (stream == null) {
          stream = AgentAvatarAnchor::class.java.classLoader?.getResourceAsStream(resourcePath.removePrefix("/"))
        }
        stream?.use { s ->
          if (resourcePath.endsWith(".svg", true)) {
            loadSvgToComposeBitmap(s)
          } else {
            ImageIO.read(s)?.toComposeImageBitmap()
          }
        }
      }
      url.startsWith("http://", true) || url.startsWith("https://", true) -> {
        HttpRequests.request(url)
          .connectTimeout(5000)
          .readTimeout(5000)
          .connect { request ->
            val bytes = request.inputStream.use { it.readNBytes((2L * 1024 * 1024).toInt()) }
            // The query and fragment are stripped so an extension check like ".svg?v=2" still
            // matches.
            val cleanUrl = url.substringBefore('?').substringBefore('#')
            ByteArrayInputStream(bytes).use { stream ->
              if (cleanUrl.endsWith(".svg", true) || cleanUrl.contains("/svg")) {
                loadSvgToComposeBitmap(stream)
              } else {
                // Attempt both formats: Raster first, then SVG.
                val image = ImageIO.read(stream)
                if (image != null) {
                  // When ImageIO cannot decode the bytes, they are retried as SVG from a fresh
                  // stream, because the first stream has already been consumed.
                  image.toComposeImageBitmap() ?: loadSvgToComposeBitmap(ByteArrayInputStream(bytes))
                } else {
                  loadSvgToComposeBitmap(ByteArrayInputStream(bytes))
                }
              }
            }
          }
      }
      else -> loadLocalFile(url)
    }
  } catch (t: Throwable) {
    // Cancellation and IDE control-flow exceptions must propagate so the coroutine and platform
    // can unwind; every other failure, including Errors, is logged at debug level and reported as
    // no image.
    if (t is ControlFlowException || t is CancellationException) throw t
    LOG.debug("Failed to load avatar from $url", t)
    null
  }
}

/**
 * A self-contained avatar component for Jetpack Compose.
 * Supports SVG, HTTP, resource, and local file URLs without requiring external libraries.
 * Uses Jewel theming and an in-memory Bitmap cache.
 *
 * @param url The URL or resource path of the avatar image.
 * @param modifier The modifier to be applied to the avatar.
 * @param isMonochromatic When true, tints all non-transparent pixels with Jewel's theme
 *   text color — including PNG/JPEG, not just SVG.
 * @param contentDescription Accessibility description for the avatar.
 * @param showFallback Whether to show fallback text (e.g. "Agent") whenever no image is available,
 *   including while loading or if the image fails to load. When false, the avatar renders blank.
 *   Defaults to true.
 */
@Composable
fun AgentAvatar(
  url: String?,
  modifier: Modifier = Modifier,
  isMonochromatic: Boolean = true,
  contentDescription: String? = "Agent",
  showFallback: Boolean = true,
) {
  // Per-URL state: the loaded bitmap and whether a load is in progress.
  var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
  // Keyed on url, so switching URLs resets both values before the effect runs.
  var isLoading by remember(url) { mutableStateOf(true) }

  LaunchedEffect(url) {
    // A null or blank URL never loads and leaves the fallback, or a blank box, showing.
    if (url.isNullOrBlank()) {
      isLoading = false
      return@LaunchedEffect
    }

    // Check cache first for instant display
    val cached = avatarCache[url]
    // A cache hit settles the state at once without a fetch; a cached null shows the fallback.
    if (cached != null) {
      bitmap = cached.getOrNull()
      isLoading = false
      return@LaunchedEffect
    }

    // We only set isLoading=true again when we are actually going to perform a fetch
    // for a URL that wasn't already settled in the cache.
    isLoading = true
    // Runs on the IO dispatcher; if the effect is cancelled, for example by a URL change, nothing
    // is cached for this URL.
    val loadedImage = loadAvatarImage(url)

    // Store in cache for later lookups, including failed loads
    avatarCache[url] = Result.success(loadedImage)
    bitmap = loadedImage
    isLoading = false
  }

  val filter =
    if (isMonochromatic) {
      // The tint covers every non-transparent pixel, so colour images become single-colour
      // silhouettes.
      ColorFilter.tint(JewelTheme.globalColors.text.normal)
    } else null

  Box(
    modifier = modifier.semantics {
      if (contentDescription != null) {
        this.contentDescription = contentDescription
      }
    },
    contentAlignment = Alignment.Center,
  ) {
    // Render Priority:
    // 1. If we have a bitmap ready, show it.
    // 2. Otherwise, show the text fallback if requested.
    if (bitmap != null) {
      // The inner description is null because the Box semantics already carry it.
      Image(
        bitmap = bitmap!!,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        colorFilter = filter,
      )
    } else if (showFallback) {
      FallbackIcon(Modifier.fillMaxSize(), contentDescription)
    }
  }
}

@Composable
private fun FallbackIcon(modifier: Modifier = Modifier, text: String?) {
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    // A null or blank description still falls back to "Agent" so the icon never renders empty
    // text.
    val displayText = if (text.isNullOrBlank()) "Agent" else text
    Text(
      text = displayText,
      color = JewelTheme.globalColors.text.normal,
      style = JewelTheme.defaultTextStyle.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
    )
  }
}
