/*
 * Decodes a list of image blobs into BufferedImages in parallel on an I/O dispatcher and exposes
 * the results as Compose state for a UI to observe. decodeImages first resets the list and the
 * error flag, then reads each blob's local file in its own async task. awaitAll keeps the results
 * in blob order, with null for a null blob or for a file that is missing, rejected or unreadable.
 * The error flag is set only when every entry is null.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.api.PayloadController
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProcessCanceledException
import java.awt.image.BufferedImage
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class ShowInMemoryComposePreviewToolController(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : PayloadController {
  private val _decodedImages = mutableStateListOf<BufferedImage?>()
  val decodedImages: List<BufferedImage?>
    get() = _decodedImages

  var isDecodingError: Boolean by mutableStateOf(false)
    private set

  suspend fun decodeImages(blobs: List<Blob?>) {
    // Clearing before the early return means an empty blob list leaves an empty list and the error
    // flag false.
    _decodedImages.clear()
    isDecodingError = false
    if (blobs.isEmpty()) return
    val decoded =
      withContext(ioDispatcher) {
        blobs
          .map { blob ->
            async {
              if (blob == null) return@async null
              try {
                // Paths starting with two slashes or two backslashes, or whose root does, are
                // skipped before any file access.
                if (isUnsafeOrUncPath(blob.path)) {
                  thisLogger().warn("Rejected unsafe UNC/remote path for preview image: ${blob.path}")
                  return@async null
                }
                val localFile = blob.path.toFile()
                return@async if (localFile.isFile) {
                  ImageIO.read(localFile)
                } else {
                  null
                }
              } catch (ce: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not turn it into a logged
                // null.
                throw ce
              } catch (pce: ProcessCanceledException) {
                throw pce
              } catch (e: Exception) {
                thisLogger().warn("Failed to decode in-memory preview image: ${blob.path}", e)
                null
              }
            }
          }
          .awaitAll()
      }
    _decodedImages.addAll(decoded)
    // For example, three blobs that all yield null set the flag, while one decoded image leaves it
    // false.
    isDecodingError = decoded.all { it == null }
  }

  /** Checks whether the path is a UNC or remote path that should be rejected for local image I/O. */
  private fun isUnsafeOrUncPath(path: java.nio.file.Path): Boolean {
    val pStr = path.toString()
    if (pStr.startsWith("\\\\") || pStr.startsWith("//")) return true
    val root = path.root
    val rootStr = root?.toString()
    return rootStr != null && (rootStr.startsWith("\\\\") || rootStr.startsWith("//"))
  }

  override fun onHidden() {
    super.onHidden()
  }
}
