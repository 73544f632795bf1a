// Stand-in for Google's Maven repository and the library release-notes pages: an HTTP server on
// 127.0.0.1 that answers each path with the file at that path under a folder (Maven layout:
// `group/path/group-index.xml`, `group/path/artifact/maven-metadata.xml`,
// `group/path/artifact/VERSION/artifact-VERSION.pom`; release notes under `releases/NAME.html`),
// 404 for anything else. The folder is `-Dstandin.mavenRepository=DIR` (default `<tmp>/standin-maven`).
package com.intellij.idea

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class StandinMavenRepositoryServer(
  private val folder: Path = Paths.get(System.getProperty("standin.mavenRepository") ?: "${System.getProperty("java.io.tmpdir")}/standin-maven"),
) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        val root = folder.toAbsolutePath().normalize()
        val file = root.resolve(exchange.requestURI.path.trimStart('/')).normalize()
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
          exchange.sendResponseHeaders(404, -1)
        } else {
          val body = Files.readAllBytes(file)
          // No Content-Type or Last-Modified header is sent, unlike Google's Maven repository.
          exchange.sendResponseHeaders(200, body.size.toLong())
          exchange.responseBody.write(body)
        }
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
