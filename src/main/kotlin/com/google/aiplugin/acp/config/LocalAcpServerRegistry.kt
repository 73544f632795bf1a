/*
 * Reads and writes the ACP agents configured in acp.json and reports changes to them. A change
 * made through addAgent is emitted at once on a shared flow. Outside edits are found by checking
 * the file every second for a new stamp, taken from the modification time xor the size.
 * configUpdates merges both sources. readConfig gives an empty configuration for a missing,
 * unreadable or malformed file.
 */
package com.google.aiplugin.acp.config

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** How an ACP agent is started. */
sealed interface AcpAgentConfig

/**
 * An agent the user runs on this machine: the command [name] with [args] and [env]. One without a
 * command is known but not installed; [enabled] false hides it.
 */
@Serializable
data class LocalAcpAgentConfig(
  /** The command that starts the agent. */
  @SerialName("command") val name: String? = null,
  val args: List<String> = emptyList(),
  val env: Map<String, String> = emptyMap(),
  val version: String? = null,
  val enabled: Boolean = true,
) : AcpAgentConfig

/** The local configuration: the agents by id. */
@Serializable
data class AcpServers(@SerialName("agent_servers") val agentServers: Map<String, LocalAcpAgentConfig> = emptyMap())

/**
 * The ACP agents configured on this machine, kept in `acp.json` in the IDE's config folder:
 * `{"agent_servers": {"my-agent": {"command": "/path/to/agent", "args": ["--acp"], "env": {}}}}`.
 * The user may edit the file while the IDE runs; [configUpdates] tells of each change.
 */
@Service(Service.Level.APP)
class LocalAcpServerRegistry(private val configFile: Path = Paths.get(PathManager.getConfigPath(), CONFIG_FILE_NAME)) {
  /**
   * The buffer lets tryEmit return without suspending while there is room. With no collectors,
   * emitted values are dropped.
   */
  private val written = MutableSharedFlow<AcpServers>(extraBufferCapacity = 16)

  /** The configuration each time the file changes, by this registry or from outside. */
  val configUpdates: Flow<AcpServers> =
    merge(
      written,
      flow {
        // Each collector runs its own polling loop from the stamp current when it starts, so it
        // sees only later changes. A write by addAgent also changes the stamp, so a collector may
        // get that configuration twice.
        var stamp = stamp()
        while (true) {
          delay(POLL_INTERVAL_MS)
          val now = stamp()
          if (now != stamp) {
            stamp = now
            emit(readConfig())
          }
        }
      },
    )

  fun readConfig(): AcpServers {
    if (!Files.isRegularFile(configFile)) return AcpServers()
    return try {
      JSON.decodeFromString<AcpServers>(Files.readString(configFile))
    } catch (e: IOException) {
      LOG.warn("Cannot read $configFile", e)
      AcpServers()
    } catch (e: SerializationException) {
      LOG.warn("$configFile is not a valid ACP agent configuration", e)
      AcpServers()
    } catch (e: IllegalArgumentException) {
      LOG.warn("$configFile is not a valid ACP agent configuration", e)
      AcpServers()
    }
  }

  /** Adds agent [id] with [config], or replaces its configuration. */
  @Synchronized
  fun addAgent(id: String, config: LocalAcpAgentConfig) {
    // Unlike readConfig, this decode is not caught, so a malformed file makes addAgent throw
    // before anything is written. @Synchronized keeps two calls in this instance from losing each
    // other's read-modify-write of the whole file.
    val current = if (Files.isRegularFile(configFile)) JSON.decodeFromString<AcpServers>(Files.readString(configFile)) else AcpServers()
    // An existing id's configuration is replaced by the new one.
    val servers = current.let { it.copy(agentServers = it.agentServers + (id to config)) }
    Files.createDirectories(configFile.parent)
    Files.writeString(configFile, JSON.encodeToString(AcpServers.serializer(), servers))
    written.tryEmit(servers)
  }

  /**
   * A missing file gives -1. The stamp changes when the time or the size changes, unless both
   * change so that the xor stays the same.
   */
  private fun stamp(): Long = if (Files.exists(configFile)) Files.getLastModifiedTime(configFile).toMillis() xor Files.size(configFile) else -1

  companion object {
    const val CONFIG_FILE_NAME = "acp.json"
    private const val POLL_INTERVAL_MS = 1000L
    private val LOG = logger<LocalAcpServerRegistry>()
    /**
     * Extra keys are ignored when reading, but AcpServers does not keep them, so a rewrite by
     * addAgent drops them.
     */
    private val JSON = Json {
      ignoreUnknownKeys = true
      prettyPrint = true
    }

    fun getInstance(): LocalAcpServerRegistry = service()
  }
}
