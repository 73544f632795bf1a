package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionUpdate
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder

/**
 * A per-agent interpretation layer.
 *
 * Dialects own the parts of ACP where agent implementations diverge — how to classify raw
 * permission requests, where the system prompt goes, which flags to pass, what `_meta` keys to
 * emit, which session notifications to parse.
 */
interface AcpDialect {
  /**
   * Stable identifier for this dialect; keep it unique across all dialects.
   */
  val id: String

  /** Matches an agent id that should use this dialect. */
  fun matches(agentId: String): Boolean

  /** Optional notice shown to the user about the agent's terms. */
  val termsNotice: AgentTermsNotice? get() = null

  /** Authentication methods to present to the user, given what the agent advertised. */
  fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod>

  /** Resolve the selected auth method from agent-provided methods using the configured id. */
  fun resolveAuthMethod(requestedId: String, available: List<AuthMethod>): AuthMethod?

  /** Whether the given auth method requires collecting an external secret (API key). */
  fun needsSecret(method: AuthMethod): Boolean

  /** Where the system prompt should be sent for this agent. */
  val systemPromptDelivery: SystemPromptDelivery

  /** Build the `_meta` object for `session/new`. */
  fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject

  /** Adjust the environment used to launch the agent subprocess. */
  fun launchEnv(existing: Map<String, String>): Map<String, String>

  /** Called when Studio handles logout. */
  suspend fun onLogout(agentEnv: Map<String, String>)

  /** Classify a raw permission request into a typed subject. */
  fun classify(request: AcpPermissionRequest): PermissionSubject

  /** Classify a thrown exception into a typed [AcpFailure]. */
  fun classify(error: Throwable): AcpFailure

  /** Raw tool name from agent `_meta` for notifications */
  fun rawToolName(update: SessionUpdate.ToolCallUpdate): String?

  /** Tool names that are client-fs side-effect wrappers and should not be rendered. */
  fun isClientFsWrapperTool(rawToolName: String?): Boolean

  /** Custom meta handling for built in studio mcp tools. */
  fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder)

  // ---- State-update generation from session updates -----------------------

  fun generateStateUpdate(session: ClientSession): List<AcpStateUpdate>

  /**
   * Maps one streamed session notification to zero or more state updates; an empty list means the
   * update changes no tracked state.
   */
  fun generateStateUpdate(update: SessionUpdate): List<AcpStateUpdate>

  /**
   * Turns the agent's raw config options into state updates, so each dialect can rewrite or drop
   * options before they reach the session state.
   */
  fun generateStateUpdate(options: List<SessionConfigOption>): List<AcpStateUpdate>

  /**
   * Returns the options in the host's own shape; options the dialect cannot represent may be
   * dropped, so the result can be shorter than the input.
   */
  fun normalizeConfigOptions(rawOptions: List<SessionConfigOption>): List<AcpSessionState.ConfigOption>

  /**
   * Picks out the model selector, or returns null when the agent offers none.
   */
  fun normalizeModelOption(rawOptions: List<SessionConfigOption>): AcpSessionState.ConfigOption.SelectOption?

  fun normalizeThoughtLevelOption(rawOptions: List<SessionConfigOption>): AcpSessionState.ConfigOption.SelectOption?

  fun normalizeModes(rawModes: List<SessionMode>): List<AcpSessionState.Mode>

  /**
   * A null mode id stays null; the result must match an id returned by normalizeModes to be
   * selectable.
   */
  fun normalizeActiveMode(rawModeId: String?): String?

  fun normalizeCommands(rawCommands: List<AvailableCommand>): List<AcpSessionState.AvailableCommand>

  /**
   * A null or unusable title should yield null, so callers keep their existing title.
   */
  fun normalizeTitle(rawTitle: String?): String?
}
