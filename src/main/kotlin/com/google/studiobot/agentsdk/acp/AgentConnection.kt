/*
 * Describes a live agent connection together with the handler that signs in to it. The handler
 * sends the chosen method id as an ACP authenticate request through the connection's client.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.LATEST_PROTOCOL_VERSION
import com.google.aiplugin.acp.config.AcpAgentConfig

/** A running connection to an ACP agent: its SDK client, what the agent told of itself, and how it was started. */
interface AgentConnection {
  val client: Client
  val agentInfo: AgentInfo?
  val config: AcpAgentConfig?
  val authHandler: AcpAuthHandler

  fun isAlive(): Boolean

  fun dispose()
}

/** Signs in to an agent the way its protocol version does: the `authenticate` request with the chosen method. */
class AcpAuthHandler private constructor(val protocolVersion: Int) {
  suspend fun authenticate(client: Client, methodId: String) {
    client.authenticate(AuthMethodId(methodId))
  }

  companion object {
    /**
     * A null version falls back to LATEST_PROTOCOL_VERSION. authenticate sends the same request
     * whatever version is stored.
     */
    fun createHandler(protocolVersion: Int?): AcpAuthHandler = AcpAuthHandler(protocolVersion ?: LATEST_PROTOCOL_VERSION)
  }
}
