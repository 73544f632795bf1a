/*
 * Sets up ACP for tests with an optional HTTP server on an ephemeral loopback port and a temporary
 * local configuration file, and installs both into the IDE application, the registry by its URL.
 * The order of construction matters. The server starts before registryUrl reads its port, and the
 * configuration is written before a LocalAcpServerRegistry reading that file is registered. close
 * stops the server, closes the ModelTestHost and deletes the file.
 */
package com.google.studiobot.agentsdk.acp

import com.android.studio.ml.ModelTestHost
import com.google.aiplugin.acp.config.AcpRegistryUrlSettings
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.intellij.idea.StandinAcpAgent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A stand-in host whose local ACP configuration (a file of its own) runs the stand-in ACP agent as
 * [AGENT_ID], offering the models standin-model and standin-model-2; the ACP registry is [registryJson]
 * served on a local port, or a closed local port when there is none.
 */
class AcpTestHost(registryJson: String? = null) : AutoCloseable {
  val test = ModelTestHost()
  val host get() = test.host
  val project get() = test.host.project
  val configFile = Files.createTempFile("acp", ".json")
  val descriptor = AgentDescriptor(AGENT_ID, AGENT_ID)
  /**
   * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
   */
  private val server: HttpServer? =
    registryJson?.let { json ->
      HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/registry.json") { exchange ->
          val body = json.toByteArray()
          // The length is the byte count, not the character count, so JSON with non-ASCII text is
          // sent whole.
          exchange.sendResponseHeaders(200, body.size.toLong())
          exchange.responseBody.use { it.write(body) }
        }
        start()
      }
    }
  /**
   * With no server, a free port is found by opening and closing a ServerSocket, so the URL points
   * at a port nothing listens on.
   */
  val registryUrl: String = "http://127.0.0.1:${server?.address?.port ?: ServerSocket(0).use { it.localPort }}/registry.json"

  init {
    val command = StandinAcpAgent.commandLine()
    writeConfig(
      buildJsonObject {
        putJsonObject("agent_servers") {
          putJsonObject(AGENT_ID) {
            put("command", command.first())
            // The first element of the launch command is the executable; the model option comes
            // first in args, before the rest of the command.
            putJsonArray("args") { add("-Dstandin.models=standin-model,standin-model-2"); command.drop(1).forEach { add(it) } }
          }
        }
      }.toString()
    )
    // Registered after writeConfig, so the registry reads a configuration that is already
    // complete.
    host.application.registerService(LocalAcpServerRegistry::class.java, LocalAcpServerRegistry(configFile))
    AcpRegistryUrlSettings.getInstance().loadState(AcpRegistryUrlSettings.UrlState().apply { url = registryUrl })
  }

  /** Writes the local ACP configuration, as a user does. */
  fun writeConfig(json: String) {
    Files.writeString(configFile, json)
  }

  override fun close() {
    // stop(0) returns without waiting for open exchanges to finish.
    server?.stop(0)
    test.close()
    Files.deleteIfExists(configFile)
  }

  companion object {
    const val AGENT_ID = "standin-echo"
  }
}
