// Stand-in for the maker's skill catalog: an HTTP server on 127.0.0.1 that serves, at any path, a zip
// of a folder of skills (each <name>/SKILL.md with its files) as catalog/skills/<name>/...; the
// folder is -Dstandin.skillCatalog, or two small skills of the stand-in's own. Its ETag is the zip's
// SHA-256, and a request whose If-None-Match names it gets 304 and no body.
package com.intellij.idea

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile

class StandinSkillCatalogServer(private val folder: Path = System.getProperty("standin.skillCatalog")?.let { Paths.get(it) } ?: bundledFolder()) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}/catalog.zip"

  init {
    server.createContext("/") { exchange ->
      try {
        val zip = zip()
        val eTag = "\"" + MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", eTag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == eTag) {
          exchange.sendResponseHeaders(304, -1)
        } else {
          exchange.sendResponseHeaders(200, zip.size.toLong())
          exchange.responseBody.write(zip)
        }
      } finally {
        exchange.close()
      }
    }
    server.start()
  }

  /** The folder's files, in name order with a fixed time, so the same files give the same zip. */
  private fun zip(): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { out ->
      Files.walk(folder).use { paths ->
        paths.filter { it.isRegularFile() }.map { folder.relativize(it).toString().replace('\\', '/') to it }.sorted(compareBy { it.first }).forEach { (name, file) ->
          out.putNextEntry(ZipEntry("catalog/skills/$name").apply { time = 0 })
          out.write(Files.readAllBytes(file))
          out.closeEntry()
        }
      }
    }
    return bytes.toByteArray()
  }

  override fun close() = server.stop(0)

  companion object {
    private fun bundledFolder(): Path {
      val uri = StandinSkillCatalogServer::class.java.getResource("/standin-skill-catalog")!!.toURI()
      return if (uri.scheme == "jar") FileSystems.newFileSystem(uri, emptyMap<String, Any>()).getPath("/standin-skill-catalog") else Paths.get(uri)
    }
  }
}
