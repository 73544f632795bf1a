// Stand-in for the maker's Material Symbols icon service: an HTTP server on 127.0.0.1 with a small
// bundled list of symbol names. GET /search?q=words answers the names that contain any of the words,
// one a line; GET /symbols/NAME.svg answers a 24x24 SVG of one plain shape computed from the name.
package com.intellij.idea

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandinMaterialSymbolsServer : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        val path = exchange.requestURI.path
        val query = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().removePrefix("q="), Charsets.UTF_8)
        val name = path.removePrefix("/symbols/").removeSuffix(".svg")
        val body = when {
          path == "/search" -> {
            val words = query.lowercase().split(Regex("[\\s,]+")).filter { it.isNotBlank() }
            NAMES.filter { n -> words.any { it in n } }.joinToString("\n")
          }
          path.startsWith("/symbols/") && name in NAMES -> svg(name)
          else -> null
        }?.toByteArray()
        if (body == null) {
          exchange.sendResponseHeaders(404, -1)
        } else {
          exchange.sendResponseHeaders(200, body.size.toLong())
          exchange.responseBody.write(body)
        }
      }
    }
    server.start()
  }

  /** A square, a diamond or a triangle, chosen and sized from the name's hash. */
  private fun svg(name: String): String {
    val h = Math.floorMod(name.hashCode(), 3 * 5)
    val m = 2 + h / 3
    val e = 24 - m
    val d = when (h % 3) {
      0 -> "M${m},${m}L${e},${m}L${e},${e}L${m},${e}Z"
      1 -> "M12,${m}L${e},12L12,${e}L${m},12Z"
      else -> "M12,${m}L${e},${e}L${m},${e}Z"
    }
    return """<svg xmlns="http://www.w3.org/2000/svg" width="24" height="24" viewBox="0 0 24 24"><path d="$d"/></svg>"""
  }

  override fun close() = server.stop(0)

  companion object {
    private val NAMES = listOf(
      "home", "search", "settings", "favorite", "star", "delete", "add", "close", "menu", "check", "person", "mail",
      "shopping_cart", "theater_comedy", "mask", "photo_camera", "notifications", "share", "edit", "lock",
    )
  }
}
