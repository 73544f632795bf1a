// Stand-in for the maker's code assist and licence servers: an HTTP server on 127.0.0.1 that the
// plug-in reaches through -Dsml.aiBackend.url. loadCodeAssist gives every account the free tier; the
// code assist API is enabled in a project on request and stays so while the server runs; onboarding
// to a tier and the licence calls (fetch, self-assign) are always refused. The account has no Cloud
// projects. A test may set another loadCodeAssist answer and projects (the licence server refuses
// whatever a test sets).
package com.intellij.idea

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Every request is answered by one handler, on a loopback port the system picks. The path selects
 * the reply, checked in order, and any other path gets 403. The body is read and ignored, and the
 * exchange always closes.
 */
class StandinAiBackendServer : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  /** The answer to loadCodeAssist, for every account and project. */
  @Volatile var loadCodeAssistResponse: String = """{"currentTier": {"id": "free-tier", "name": "Free", "isDefault": true}, "allowedTiers": [{"id": "free-tier", "isDefault": true}]}"""

  /** The account's Cloud projects (ID and name): none, unless a test sets some. */
  @Volatile var projects: List<Pair<String, String>> = emptyList()

  /** The projects where the code assist API was enabled. */
  val enabledProjects: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

  init {
    server.createContext("/") { exchange ->
      try {
        exchange.requestBody.readAllBytes()
        val path = exchange.requestURI.path
        val project = Regex("/v1/projects/([^/]+)/services:(state|enable)").find(path)?.groupValues
        val (status, body) = when {
          path.endsWith(":loadCodeAssist") -> 200 to loadCodeAssistResponse
          path == "/v1/projects:list" -> 200 to """{"projects": [${projects.joinToString { """{"projectId": "${it.first}", "name": "${it.second}"}""" }}]}"""
          project?.get(2) == "enable" -> 200 to "{}".also { enabledProjects += project[1] }
          project != null -> 200 to """{"state": "${if (project[1] in enabledProjects) "ENABLED" else "DISABLED"}"}"""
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
