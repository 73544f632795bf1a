package com.android.studio.ml.bot.ui.compose.components

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.HttpRequests
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.net.URI

private val LOG = Logger.getInstance("com.android.studio.ml.bot.ui.compose.components.AgentIconResolution")

private const val RESOURCE_PREFIX = "resource:"

/** Cap on how much avatar data we will read off disk or off the network for a single icon. */
@VisibleForTesting
const val MAX_LOCAL_ICON_BYTES = 2 * 1024 * 1024L

/** True for URLs prefixed with the `resource:` scheme (plugin-bundled SVGs/PNGs). */
internal fun isResourceUrl(url: String): Boolean = url.startsWith(RESOURCE_PREFIX)

/** True for `http`/`https` avatar URLs that should be downloaded rather than read from disk. */
internal fun isHttpUrl(url: String?): Boolean =
  !url.isNullOrEmpty() && (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))

/**
 * Reads a `resource:` icon that ships inside our plugin jar. Three lookups in order:
 * 1. [AgentIconAnchor]'s class resources, using the absolute path.
 * 2. Thread context classloader, using the relative path.
 * 3. Classloader that loaded [AgentIconAnchor], using the relative path.
 */
internal fun readResourceIconBytes(url: String): ByteArray? {
  // Normalised to one leading slash, so "resource:icons/a.svg" and "resource:/icons/a.svg" resolve
  // alike.
  val path = url.removePrefix(RESOURCE_PREFIX).let { if (it.startsWith("/")) it else "/$it" }
  val relative = path.trimStart('/')
  // Class.getResourceAsStream needs the leading slash to be absolute, while ClassLoader lookups
  // below need it stripped.
  AgentIconAnchor::class.java.getResourceAsStream(path)?.use { return it.readBytes() }
  Thread.currentThread().contextClassLoader?.getResourceAsStream(relative)?.use { return it.readBytes() }
  AgentIconAnchor::class.java.classLoader?.getResourceAsStream(relative)?.use { return it.readBytes() }
  return null
}

/**
 * Synchronously downloads an avatar over `http(s)`. Failures and oversized responses surface as a
 * `null` plus a log entry; control-flow and cancellation exceptions are rethrown.
 */
internal fun downloadIconBytes(url: String): ByteArray? = runCatching {
  HttpRequests.request(url).connectTimeout(5_000).readTimeout(5_000).connect { request ->
    request.inputStream.use { input ->
      input.readNBytes((MAX_LOCAL_ICON_BYTES + 1).toInt())
    }
  }.takeIf { it.size <= MAX_LOCAL_ICON_BYTES }.also {
    if (it == null) LOG.warn("Discarding remote avatar from $url: exceeds the $MAX_LOCAL_ICON_BYTES byte limit")
  }
}.onFailure { error ->
  if (error is ControlFlowException || error is CancellationException) throw error
  LOG.debug("Failed to load avatar from $url", error)
}.getOrNull()

/**
 * Resolves an avatar URL to a local file path, or `null` when the URL is not and should not be
 * treated as a local path. UNC/network paths (leading `\\` or `//`) and `file:` URLs with a host
 * other than `localhost` are rejected. Anything that survives parsing is also rejected when it is
 * not a regular file or when it exceeds [MAX_LOCAL_ICON_BYTES] on disk.
 */
@VisibleForTesting
internal fun resolveLocalPath(url: String): Path? {
  // Rejecting UNC and network-style prefixes before any parsing keeps Paths.get and Files checks
  // from touching remote shares.
  if (url.startsWith("\\\\") || url.startsWith("//")) return null
  val path = try {
    if (url.startsWith("file:", ignoreCase = true)) {
      val uri = URI(url)
      val host = uri.authority
      // Only an empty authority or localhost counts as local; any other host returns null before a
      // Path is built.
      if (!host.isNullOrEmpty() && !"localhost".equals(uri.authority, ignoreCase = true)) return null
      if (uri.path?.startsWith("//") == true) return null
      if (uri.path?.startsWith("\\\\") == true) return null
      Paths.get(uri)
    }
    else {
      Paths.get(url)
    }
  }
  catch (e: Exception) {
    // Malformed URIs and invalid path strings are treated as not local rather than propagated.
    return null
  }
  val pathString = path.toString()
  // Re-checked after parsing because a file: URI or a relative string can still resolve to a
  // network path form.
  if (pathString.startsWith("\\\\") || pathString.startsWith("//")) return null
  if (!Files.isRegularFile(path)) return null
  val size = try {
    Files.size(path)
  }
  catch (e: Exception) {
    LOG.debug("Failed to read size of $path", e)
    return null
  }
  // The size check runs before reading so an oversized file is never loaded into memory; a file
  // that grows afterwards is still read whole.
  if (size > MAX_LOCAL_ICON_BYTES) {
    LOG.warn("Ignoring avatar at $path: $size bytes exceeds the $MAX_LOCAL_ICON_BYTES byte limit")
    return null
  }
  return path
}

/** Blocking dispatch on the `resource:`/`http(s)`/local path forms. */
internal fun readAgentIconBytes(url: String?): ByteArray? {
  // Surrounding whitespace is dropped first, so a blank URL returns null instead of resolving to
  // the working directory.
  val trimmed = url?.trim()
  if (trimmed.isNullOrEmpty()) return null
  // Order matters: resource and http prefixes are matched before anything falls through to the
  // file system.
  return when {
    isResourceUrl(trimmed) -> readResourceIconBytes(trimmed)
    isHttpUrl(trimmed) -> downloadIconBytes(trimmed)
    else -> resolveLocalPath(trimmed)?.let { path ->
      try {
        Files.readAllBytes(path)
      }
      catch (e: Exception) {
        LOG.debug("Failed to read avatar at $path", e)
        null
      }
    }
  }
}
