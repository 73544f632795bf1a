package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.ClientSessionOperations
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.LogoutResponse
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.conversations.AcpAgentState
import com.google.studiobot.agentsdk.tools.AuthMethodOption
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface AcpAgent {
  val agentId: String
  val dialect: AcpDialect
  val state: StateFlow<AcpAgentState>
  /** Whether the agent has advertised support for an `authenticate` method via its capabilities. */
  val isAuthAdvertised: Boolean
  /** Whether the agent indicated support for a logout by advertising a logout capability. */
  val supportsLogout: Boolean

  /**
   * Gets the active connection if it exists, otherwise initiates a new one using
   * [customConfig] if provided.
   */
  suspend fun getOrCreateConnection(customConfig: AcpAgentConfig? = null): AgentConnection?

  /**
   * Disconnect from the agent and release all resources.
   */
  suspend fun disconnect()

  /**
   * Null means the methods could not be fetched, as distinct from an empty list of methods.
   */
  suspend fun getAuthMethods(customConfig: AcpAgentConfig? = null): List<AuthMethodOption>?

  suspend fun authenticate(methodId: String? = null, customConfig: AcpAgentConfig? = null)

  /**
   * Not suspending, so it can be called from outside a coroutine to abort an authentication in
   * progress.
   */
  fun cancelAuth()

  /**
   * Null result means no logout response was obtained; check supportsLogout before relying on it.
   */
  suspend fun logout(customConfig: AcpAgentConfig? = null): LogoutResponse?

  suspend fun getOrCreateSession(
    conversationId: String,
    sessionId: String? = null,
    params: SessionCreationParameters,
    clientOperations: ClientSessionOperations,
  ): ClientSession?

  suspend fun closeSession(conversationId: String)

  /**
   * Returns a user-facing message for the error, or null when there is nothing to report.
   */
  fun processError(e: Throwable): String?
}
