// Stand-in for the IntelliJ Platform's HTTP helper (com.intellij.util.io.HttpRequests): a GET
// request on java.net's HttpURLConnection with connect and read timeouts and a tuner for its headers.
package com.intellij.util.io

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

object HttpRequests {
  @JvmStatic fun request(url: String): RequestBuilder = RequestBuilder(url)

  class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

  class RequestBuilder(private val url: String) {
    private var connectTimeout = 10_000
    private var readTimeout = 60_000
    private var tuner: (java.net.URLConnection) -> Unit = {}

    fun connectTimeout(millis: Int) = apply { connectTimeout = millis }

    fun readTimeout(millis: Int) = apply { readTimeout = millis }

    /** Changes the connection (such as its headers) before it is made. */
    fun tuner(tuner: (java.net.URLConnection) -> Unit) = apply { this.tuner = tuner }

    /** Opens the connection, hands it to [processor] and closes it; an error answer (400 and up) throws. */
    fun <T> connect(processor: (Request) -> T): T {
      val connection = URI(url).toURL().openConnection() as HttpURLConnection
      connection.connectTimeout = connectTimeout
      connection.readTimeout = readTimeout
      tuner(connection)
      try {
        val code = connection.responseCode
        if (code >= 400) throw HttpStatusException("Request failed with status $code", code, url)
        return processor(Request(connection))
      } finally {
        connection.disconnect()
      }
    }

    /** Downloads the answer into [file], with its progress shown by [indicator]. */
    fun saveToFile(file: java.nio.file.Path, indicator: com.intellij.openapi.progress.ProgressIndicator?): java.nio.file.Path =
      connect { request ->
        indicator?.isIndeterminate = request.connection.contentLengthLong <= 0
        // Only isIndeterminate is set on the indicator here, whereas the platform's download also
        // reports the fraction read to the indicator and stops when it is cancelled.
        request.inputStream.use { java.nio.file.Files.copy(it, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        file
      }
  }

  class Request(val connection: HttpURLConnection) {
    val inputStream: InputStream get() = connection.inputStream

    /** Saves the answer in [file]. */
    fun saveToFile(file: java.nio.file.Path, indicator: com.intellij.openapi.progress.ProgressIndicator?): java.nio.file.Path =
      file.also { target -> inputStream.use { java.nio.file.Files.copy(it, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING) } }

    /** The answer as UTF-8 text. */
    fun readString(): String = inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
  }
}
