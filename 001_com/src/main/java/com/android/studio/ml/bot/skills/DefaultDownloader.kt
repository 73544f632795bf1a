/*
 * Downloads a URL to a file using conditional ETag requests. The body is first written to a
 * sibling ".part" file and moved over the destination only once fully saved, so a failed transfer
 * leaves any earlier file untouched.
 */
package com.android.studio.ml.bot.skills

import com.intellij.util.io.HttpRequests

import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.io.path.name

/**
 * Default implementation of [Downloader] using IntelliJ's [HttpRequests].
 */
class DefaultDownloader : Downloader {

  /**
   * Returns the ETag to keep for the next call: the server's new one, or the passed-in one on a
   * 304 response.
   */
  override fun download(url: URL, destinationPath: Path, eTag: String?): String? {
    destinationPath.parent?.let { Files.createDirectories(it) }
    val tempPath = destinationPath.resolveSibling("${destinationPath.name}.part")
    Files.deleteIfExists(tempPath)

    return try {
      val (newETag, responseCode) = HttpRequests
        .request(url.toString())
        .run {
          if (eTag != null) {
            // Lets the server answer 304 when the content is unchanged.
            tuner { it.setRequestProperty("If-None-Match", eTag) }
          } else {
            this
          }
        }
        .connect { request ->
          val connection = request.connection
          val httpConnection = connection as? HttpURLConnection
          // Non-HTTP connections have no status code and are treated as 200.
          val responseCode = httpConnection?.responseCode ?: 200
          if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Pair(eTag, responseCode)
          } else {
            request.saveToFile(tempPath, null)
            Pair(httpConnection?.getHeaderField("ETag"), responseCode)
          }
        }

      // On 304 nothing was written, so the existing destination stays as is.
      if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
        Files.move(tempPath, destinationPath, StandardCopyOption.REPLACE_EXISTING)
      }
      newETag
    } finally {
      // Removes a partial file after a failure; after a successful move it is already gone.
      Files.deleteIfExists(tempPath)
    }
  }
}
