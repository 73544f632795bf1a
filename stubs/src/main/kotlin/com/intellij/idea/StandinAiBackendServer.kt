// Stand-in for the maker's code assist and licence servers: an HTTP server on 127.0.0.1 that the
// plug-in reaches through -Dsml.aiBackend.url. loadCodeAssist gives every account the free tier;
// onboarding to a tier and the licence calls (fetch, self-assign) are always refused. A test may set
// another loadCodeAssist answer (the licence server refuses whatever a test sets).
package com.intellij.idea

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class StandinAiBackendServer : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  /** The answer to loadCodeAssist, for every account and project. */
  @Volatile var loadCodeAssistResponse: String = """{"currentTier": {"id": "free-tier", "name": "Free", "isDefault": true}, "allowedTiers": [{"id": "free-tier", "isDefault": true}]}"""

  init {
    server.createContext("/") { exchange ->
      try {
        exchange.requestBody.readAllBytes()
        val path = exchange.requestURI.path
        val (status, body) = when {
          path.endsWith(":loadCodeAssist") -> 200 to loadCodeAssistResponse
          else -> 403 to """{"error": {"code": 403, "message": "The caller does not have permission", "status": "PERMISSION_DENIED"}}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.responseHeaders.add("x-cloudaicompanion-trace-id", "standin-${System.nanoTime()}")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
      } finally {
        exchange.close()
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
