package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.protocol.Protocol
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.intellij.execution.process.KillableProcessHandler
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.ApiStatus

/** Default acp implementation of [AgentConnection]. Bridges between the acp's SDK model and our own. */
@ApiStatus.Internal
class DefaultAgentConnection(
    /** The SDK client used for lifecycle calls. */
    override val client: Client,
    override val agentInfo: AgentInfo? = null,
    override val config: AcpAgentConfig? = null,
    val processHandler: KillableProcessHandler? = null,
    /** The acp [Protocol] of the agent; closed in [dispose] before the OS process is destroyed. */
    val protocol: Protocol? = null,
    override val authHandler: AcpAuthHandler =
        AcpAuthHandler.createHandler(agentInfo?.protocolVersion),
) : AgentConnection {

  /** Tracks active SDK sessions by their ACP session IDs. */
  internal val sessions = ConcurrentHashMap<String, ClientSession>()

  /** Flips to `true` only inside [dispose]; read by [isAlive]. */
  @Volatile var isDisposed = false
    private set

  override fun isAlive(): Boolean {
    if (isDisposed) return false
    // Check the subprocess liveness — if the agent process died, the connection is dead.
    return processHandler?.process?.isAlive ?: true
  }

  /**
   * Disposes the connection. Safe to call multiple times; subsequent calls are no-ops.
   *
   * Order: close the [protocol] first, then destroy the subprocess.
   */
  override fun dispose() {
    // A second call returns here, so the protocol is not closed again and the process is not
    // destroyed again.
    if (isDisposed) return
    // Set before any cleanup, so concurrent callers of isAlive see false at once.
    isDisposed = true
    sessions.clear()
    // Wrapped so that a failing close still lets the subprocess be destroyed below.
    runCatching { protocol?.close() }
    processHandler?.destroyAgentProcess()
  }
}
