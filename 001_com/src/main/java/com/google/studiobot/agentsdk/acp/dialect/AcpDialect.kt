package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.args
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionUpdate
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.AuthMethodNotice
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder

/**
 * Agent-specific variation points for ACP.
 *
 * The connected agent's identity may be supplied to [systemPromptDelivery].
 */
interface AcpDialect {
  /** Stable identity (e.g. for logging / SDK routing). */
  val id: String

  /** Whether this dialect should be used for an agent based on its ACP agent id. */
  fun matches(agentId: String): Boolean

  /**
   * Optional pre-connection consent notice for this agent's launched process, `null` for agents
   * without a launched-process terms-of-use agreement.
   */
  val termsNotice: AgentTermsNotice?
    get() = null

  /**
   * The auth methods to display to the user. Implementations check if [advertised] requires further
   * dialect augmentation and return this to the caller.
   */
  fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod>

  /**
   * Resolves a passed in [requestedId] to a matching AuthMethod from the list of [available]
   * methods.
   */
  fun resolveAuthMethod(requestedId: String, available: List<AuthMethod>): AuthMethod?

  /** True if [method] cannot complete on its own and needs a secret from the user. */
  fun needsSecret(method: AuthMethod): Boolean

  /**
   * Optional UI notice for help in displaying this auth method.
   *
   * Returns `null` when the generic panels are sufficient.
   */
  fun authMethodNotice(method: AuthMethod): AuthMethodNotice? = null

  /** Whether to support acp terminal auth method for the agent. */
  val supportsTerminalAuth: Boolean

  /**
   * Prepares [baseConfig] for running [method] as the ACP session auth method.
   *
   * Providers with incompatible terminal-auth argument requirements should override this to return
   * the config shape expected by that provider's ACP launch.
   */
  fun terminalAuthConfig(
    baseConfig: LocalAcpAgentConfig,
    method: AuthMethod,
  ): LocalAcpAgentConfig = baseConfig.copy(args = baseConfig.args + method.args.orEmpty())

  /** How the connected agent wires [com.google.studiobot.agentsdk.prompt.PromptSectionType] values. */
  fun systemPromptDelivery(agentInfo: AgentInfo? = null): SystemPromptDelivery

  /** Whether the IDE provides `AGENTS.md` content for this agent. */
  val ideProvidesAgentsMd: Boolean

  /** If the agent opts in to a `_meta` struct, it is built here from the prompt [sections]. */
  fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject

  /**
   * Whether additional context directories outside the session root are added at the git repo
   * roots (instead of as-is).
   */
  val additionalDirectoriesAtGitRoots: Boolean
    get() = false

  /** Adds/removes environment variables for this agent, consuming the existing env for the agent. */
  fun launchEnv(existing: Map<String, String>): Map<String, String>

  /** Returns launch args injected by Studio for this agent. */
  fun launchArgs(configured: List<String>): List<String> = emptyList()

  /**
   * Clears the agent's cached authentication, best-effort. [agentEnv] is the environment the agent
   * is launched with.
   */
  suspend fun onLogout(agentEnv: Map<String, String>)

  /** Builds system prompt sections specifically for the delivery method of the agent and flag state. */
  fun promptSectionOperations(interactiveShellEnabled: Boolean): Map<PromptSectionType, PromptSectionOp>

  /** Normalizes a [rawTitle] from the agent. */
  fun normalizeTitle(rawTitle: String?): String?

  /**
   * Maps tool call updates to different timeline visibilities.
   *
   * This is mainly useful for hiding internal tool calls.
   */
  fun timelineVisibility(update: SessionUpdate.ToolCallUpdate): TimelineVisibility

  /** Classifies a permission request into permission subjects. */
  fun classify(request: AcpPermissionRequest): PermissionSubject

  /** Classifies an error into ACP failures. */
  fun classify(error: Throwable): AcpFailure

  /** Extracts the provider tool name from update metadata. */
  fun rawToolName(update: SessionUpdate.ToolCallUpdate): String?

  /** Extracts the provider tool name from permission metadata. */
  fun rawToolName(request: AcpPermissionRequest): String?

  /** Whether [rawToolName] is a wrapper around client file-system requests. */
  fun isClientFsWrapperTool(rawToolName: String?): Boolean

  /** Appends provider-specific metadata to a Studio MCP tool's ACP `_meta` payload. */
  fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder)

  /** Normalized [toolName] (from the plugin), finalized as the MCP tool name. */
  fun toAcpToolName(toolName: String): String

  /** Maximum length of a Studio MCP tool name this dialect allows, `null` for no limit. */
  val maxStudioMcpToolNameLength: Int?
    get() = null

  /**
   * Extracts and converts advertised configuration options and session modes into
   * ready-to-display model sections for this ACP agent.
   */
  fun generateStateUpdate(session: ClientSession): List<AcpStateUpdate>

  /** Converts selective session updates to our contained model. */
  fun generateStateUpdate(update: SessionUpdate): List<AcpStateUpdate>

  /** Converts selective config options to our contained model. */
  fun generateStateUpdate(options: List<SessionConfigOption>): List<AcpStateUpdate>

  /** Normalizes config options into stable IDE-facing categories and values. */
  fun normalizeConfigOptions(
    rawOptions: List<SessionConfigOption>
  ): List<AcpSessionState.ConfigOption>

  /**
   * Picks the select option that stands for the model choice out of the raw config options, or
   * returns null when none fits. Its result is the modelOption that selectModelForSlot expects, so
   * both must agree on what a model option is. normalizeThoughtLevelOption below does the same for
   * the thought level option used by selectThoughtLevelForSlot.
   */
  fun normalizeModelOption(
    rawOptions: List<SessionConfigOption>
  ): AcpSessionState.ConfigOption.SelectOption?

  fun normalizeThoughtLevelOption(
    rawOptions: List<SessionConfigOption>
  ): AcpSessionState.ConfigOption.SelectOption?

  /** Selects the provider config value that best represents a requested Studio model slot. */
  fun selectModelForSlot(
    slot: ModelSlot,
    modelOption: AcpSessionState.ConfigOption.SelectOption,
  ): String?

  /**
   * Selects the provider config value that best represents a requested Studio model slot's thought
   * level.
   */
  fun selectThoughtLevelForSlot(
    slot: ModelSlot,
    thoughtLevelOption: AcpSessionState.ConfigOption.SelectOption,
  ): String?

  /** Normalizes session modes into stable IDs and display names. */
  fun normalizeModes(rawModes: List<SessionMode>): List<AcpSessionState.Mode>

  /** Normalizes the current session mode ID. */
  fun normalizeActiveMode(rawModeId: String?): String?

  /** Normalizes available commands into the names offered to IDE clients. */
  fun normalizeCommands(rawCommands: List<AvailableCommand>): List<AcpSessionState.AvailableCommand>
}
