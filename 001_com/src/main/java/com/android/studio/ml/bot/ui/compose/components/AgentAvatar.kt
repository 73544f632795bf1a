package com.android.studio.ml.bot.ui.compose.components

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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil3.PlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.ImageRequest
import com.intellij.util.containers.ContainerUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * A cache for resolved avatar models, keyed by URL.
 *
 * We use a soft-value map so that images can be GC'd if memory is low.
 */
private val modelCache: ConcurrentMap<String, Any> = ContainerUtil.createConcurrentSoftValueMap()

/**
 * A map of in-flight requests to avoid redundant network/IO calls for the same URL.
 *
 * Note: Unlike [modelCache], this map holds strong references ([ConcurrentHashMap]).
 */
@VisibleForTesting
internal val inFlightRequests: ConcurrentMap<String, CompletableDeferred<Any?>> = ConcurrentHashMap()

/**
 * Constant marker for requests that resulted in no avatar image (e.g. empty content or download
 * failure).
 */
private object NullModel

@VisibleForTesting
internal fun clearModelCache() {
  // Clearing inFlightRequests does not complete the deferreds that are already pending; their
  // callers keep waiting on the original request.
  modelCache.clear()
  inFlightRequests.clear()
}

private fun ByteArray.toImageRequest(url: String): ImageRequest =
  ImageRequest.Builder(PlatformContext.INSTANCE).data(this).memoryCacheKey(url).build()

/**
 * Resolves the given URL into a model that [SubcomposeAsyncImage] can render.
 *
 * Requests are cached and deduped across multiple components using the same URL.
 */
@VisibleForTesting
internal suspend fun resolveAvatarModel(url: String?): Any? = withContext(Dispatchers.IO) {
  // Blank or null URLs resolve to null without touching either map, so they never make a cache
  // entry.
  val trimmedUrl = url?.trim()
  if (trimmedUrl.isNullOrBlank()) return@withContext null

  // 1. Cache hit: return immediately
  modelCache[trimmedUrl]?.let { cached ->
    return@withContext cached.takeIf { cached != NullModel }
  }

  // 2. Check if a request is already in-flight
  val deferred = CompletableDeferred<Any?>()
  // putIfAbsent is atomic: exactly one caller per URL gets null back and does the work, and every
  // other caller awaits that caller's deferred.
  val existingRequest = inFlightRequests.putIfAbsent(trimmedUrl, deferred)
  if (existingRequest != null) {
    return@withContext try {
      existingRequest.await()
    } catch (e: CancellationException) {
      // The other request was cancelled while this caller is still active: retry on our own.
      if (coroutineContext.isActive) {
        // Removes the entry only if it still maps to the cancelled request, so a newer request
        // another caller already registered stays in place.
        inFlightRequests.remove(trimmedUrl, existingRequest)
        // The retry passes the untrimmed url; the function trims it again, so the cache and
        // in-flight keys stay the same.
        resolveAvatarModel(url)
      } else {
        throw e
      }
    }
  }

  // 3. New Request: Perform the IO work within withContext
  try {
    val resolved =
      when {
        // Byte-backed requests use the URL as the memory-cache key, so Coil can reuse the decoded
        // image across components.
        isResourceUrl(trimmedUrl) -> readResourceIconBytes(trimmedUrl)?.toImageRequest(trimmedUrl)
        isHttpUrl(trimmedUrl) -> downloadIconBytes(trimmedUrl)?.toImageRequest(trimmedUrl)
        else -> resolveLocalPath(trimmedUrl)?.toFile()
      }

    // Store result in cache (or NullModel if failed)
    modelCache[trimmedUrl] = resolved ?: NullModel

    // Completes only after the cache write, so a caller that finds the map entry gone will then
    // find the cached value.
    deferred.complete(resolved)
    resolved
  } catch (t: Throwable) {
    // Waiting callers get the same failure. A CancellationException here sends them into their
    // retry branch instead of failing them.
    deferred.completeExceptionally(t)
    throw t
  } finally {
    // Runs on success, failure and cancellation, so a URL never stays stuck in flight. The
    // two-argument remove leaves alone any entry a retrying caller put in after this one.
    inFlightRequests.remove(trimmedUrl, deferred)
  }
}

/**
 * An image component that loads agent avatars from various sources.
 *
 * It uses [SubcomposeAsyncImage] for loading states and supports:
 * - **Resource URLs**: Loaded from agent JAR resources.
 * - **HTTP URLs**: Downloaded as raw bytes.
 * - **Local Paths**: Loaded directly from the file system.
 *
 * Images are cached globally to prevent reloading when navigating between messages.
 *
 * @param url The URL of the avatar.
 * @param modifier Modifier to be applied to the image.
 * @param isMonochromatic If true, the image will be tinted with the theme's normal text color.
 * @param contentDescription Accessibility text for the image.
 * @param showFallback If true, displays a placeholder while loading, on error, or when no image is
 *   available.
 * @param fallbackText Text to show in the fallback placeholder when no image is available.
 */
@Composable
fun AgentAvatar(
  url: String?,
  modifier: Modifier = Modifier,
  isMonochromatic: Boolean = true,
  contentDescription: String? = "Agent",
  showFallback: Boolean = true,
  fallbackText: String? = contentDescription,
) {
  // 1. Initial state: Check the local synchronous cache for immediate rendering.
  // We use a state variable to track the current resolved model for this specific URL.
  // If the URL changes, the remember block resets the state to the synchronous cache hit (if any).
  var model by
    remember(url) {
      // Reads the cache synchronously so an avatar already resolved shows on the first frame, with
      // no fallback flash while the effect runs.
      mutableStateOf(url?.trim()?.let { modelCache[it] }?.takeIf { it != NullModel })
    }

  // 2. Resolved state: launch an effect to resolve the model asynchronously and update the state.
  LaunchedEffect(url) { model = resolveAvatarModel(url) }

  val colorFilter =
    if (isMonochromatic) {
      // The tint also applies to full-color images, which then draw as a single color.
      ColorFilter.tint(JewelTheme.globalColors.text.normal)
    } else null

  Box(
    modifier = modifier.semantics { contentDescription?.let { this.contentDescription = it } },
    contentAlignment = Alignment.Center,
  ) {
    // Copied into a local because model is delegated state; the smart cast to non-null needs a
    // stable value.
    val currentModel = model
    if (currentModel != null) {
      SubcomposeAsyncImage(
        model = currentModel,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        loading =
          if (showFallback) {
            { FallbackIcon(modifier = Modifier.fillMaxSize(), text = contentDescription) }
          } else null,
        success = { SubcomposeAsyncImageContent() },
        error =
          if (showFallback) {
            { FallbackIcon(modifier = Modifier.fillMaxSize(), text = contentDescription) }
          } else null,
        contentScale = ContentScale.Fit,
        colorFilter = colorFilter,
      )
    } else if (showFallback) {
      // When the model is null, the fallback shows fallbackText; the loading and error fallbacks
      // above show contentDescription instead.
      FallbackIcon(modifier = Modifier.fillMaxSize(), text = fallbackText)
    }
  }
}

@Composable
private fun FallbackIcon(modifier: Modifier = Modifier, text: String?) {
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    // Null, empty or blank text all fall back to "Agent", so the placeholder is never empty.
    val displayText = text.orEmpty().ifBlank { "Agent" }
    Text(
      text = displayText,
      style = JewelTheme.defaultTextStyle.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
      color = JewelTheme.globalColors.text.normal,
    )
  }
}
