/*
 * JetskiDialect adapts the ACP dialect contract for the Jetski agent, recognising it by id, adding
 * a launch flag and, off Linux, one environment variable, and recovering usable tool names before
 * permission checks. Tool names flow from either rawToolName overload into extractRawToolName,
 * which tries meta first, then a normalized fallback name, then inference from input keys.
 * classify for permission requests feeds that name back into DefaultDialect.classify. Most
 * remaining members forward unchanged to DefaultDialect, and the object holds no mutable state.
 */
package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionUpdate
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.utils.stringContent
import com.intellij.openapi.util.SystemInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import java.util.Locale

/**
 * Dialect for the Jetski agent.
 *
 * Normalizes Jetski's tool names and launch settings; everything else follows [DefaultDialect].
 */
object JetskiDialect : AcpDialect {

  override val id: String = "jetski"

  /**
   * Compared against the lowercased last path segment of an agent id, so the id and its hyphen and
   * underscore variants all select this dialect.
   */
  private val AGENT_IDS = setOf(id, "jetski-acp", "jetski_acp")

  /** Jetski's launch flag for running one process per ACP session. */
  private const val PROCESS_PER_SESSION_FLAG = "process-per-session"

  /** Set to "1" for non-Linux launches unless it is already present. */
  const val AGENT_MONITORING_USE_RUNFILES_ENV_VAR = "AGENT_MONITORING_USE_RUNFILES"

  /**
   * Adds the process-per-session flag unless it is already among the configured arguments.
   */
  override fun launchArgs(configured: List<String>): List<String> {
    // Leading dashes are stripped and anything after '=' is dropped, so "--process-per-session",
    // "-process-per-session" and "process-per-session=false" all count as already configured. Only
    // the extra arguments are returned, never the configured ones.
    if (configured.any { it.trimStart('-').substringBefore('=') == PROCESS_PER_SESSION_FLAG }) return emptyList()
    return listOf("--$PROCESS_PER_SESSION_FLAG")
  }

  /**
   * Sets [AGENT_MONITORING_USE_RUNFILES_ENV_VAR] on non-Linux systems when neither the
   * configured nor Studio's environment already defines it.
   */
  override fun launchEnv(existing: Map<String, String>): Map<String, String> =
    launchEnv(existing, SystemInfo.isLinux, System.getenv())

  /** Core of [launchEnv] with the OS and Studio's environment passed in. */
  internal fun launchEnv(
    existing: Map<String, String>,
    isLinux: Boolean,
    studioEnv: Map<String, String>,
  ): Map<String, String> {
    // Checked in order: Linux, then the configured environment, then Studio's own environment.
    // containsKey means a key with any value, even an empty one, blocks the default.
    if (isLinux) return emptyMap()
    if (existing.containsKey(AGENT_MONITORING_USE_RUNFILES_ENV_VAR)) return emptyMap()
    if (studioEnv.containsKey(AGENT_MONITORING_USE_RUNFILES_ENV_VAR)) return emptyMap()
    return mapOf(AGENT_MONITORING_USE_RUNFILES_ENV_VAR to "1")
  }

  override fun matches(agentId: String): Boolean {
    // Example: "tools/Jetski_ACP" becomes "jetski_acp" and matches. Locale.ROOT keeps lowercasing
    // independent of the user's locale.
    val normalized = agentId.substringAfterLast('/').lowercase(Locale.ROOT)
    return normalized in AGENT_IDS
  }

  override val additionalDirectoriesAtGitRoots = true

  // Leaves room for the prefix Jetski puts before Studio MCP tool names within its tool name limit.
  override val maxStudioMcpToolNameLength: Int =
    JETSKI_MAX_TOOL_NAME_LENGTH - JETSKI_STUDIO_MCP_TOOL_NAME_PREFIX.length

  /**
   * Example: "Run view_file?" becomes "view_file". "Run git status" keeps the raw text because the
   * candidate contains a space. Input without the "Run " prefix, trailing space or "?" stays raw
   * because the candidate equals it.
   */
  internal fun normalizeToolName(raw: String): String {
    val normalized =
      raw.removePrefix("Run ")
        .trim()
        .removeSuffix("?")
        .let { candidate ->
          if (candidate == raw || candidate.isEmpty() || candidate.contains(' ')) raw else candidate
        }
    // The "default_api:" prefix is removed from whichever value was chosen, so
    // "default_api:run_command" becomes "run_command".
    return normalized.removePrefix("default_api:")
  }

  /**
   * Shares extraction with the permission-request overload. rawInput is used only when it is a
   * JSON object.
   */
  override fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? {
    return extractRawToolName(
      acpMeta = update._meta,
      fallbackToolName = DefaultDialect.rawToolName(update),
      rawInput = update.rawInput as? JsonObject,
    )
  }

  override fun rawToolName(request: AcpPermissionRequest): String? {
    return extractRawToolName(
      acpMeta = request.meta,
      fallbackToolName = DefaultDialect.rawToolName(request),
      rawInput = request.rawInput as? JsonObject,
    )
  }

  /**
   * When the name is unchanged and there is no meta, the original request is passed on as is.
   * Otherwise it is copied with the recovered name, which may be null.
   */
  override fun classify(request: AcpPermissionRequest): PermissionSubject {
    val normalizedToolName = rawToolName(request)
    val normalizedRequest =
      if (normalizedToolName == request.toolName && request.meta == null) {
        request
      } else {
        request.copy(toolName = normalizedToolName)
      }
    return DefaultDialect.classify(normalizedRequest)
  }

  private fun extractRawToolName(
    acpMeta: JsonElement?,
    fallbackToolName: String?,
    rawInput: JsonObject?,
  ): String? {
    // Highest priority is a non-blank string read from meta under the keys "mcp" and "tool", and
    // it is normalized like the other sources.
    acpMeta.stringContent("mcp", "tool")
      ?.takeIf { it.isNotBlank() }
      ?.let { return normalizeToolName(it) }

    val fallbackName = fallbackToolName?.let(::normalizeToolName)
    // A fallback that still contains a space is treated as a display title, so input-key inference
    // is tried first. The title is returned only if inference yields nothing.
    if (fallbackName != null && !fallbackName.contains(' ')) {
      return fallbackName
    }

    return inferToolNameFromInput(rawInput) ?: fallbackName
  }

  /**
   * Infer the tool name from the raw input keys when neither meta nor the title gives a
   * usable one.
   */
  internal fun inferToolNameFromInput(rawInput: JsonObject?): String? {
    // A null input gives null, and extractRawToolName then falls back to fallbackName.
    rawInput ?: return null
    return when {
      // CommandLine is checked first, so input holding both CommandLine and ProcessId resolves to
      // "run_command". Key matching ignores case, but values are never read.
      rawInput.keys.any { it.equals("CommandLine", ignoreCase = true) } -> "run_command"
      rawInput.keys.any {
        it.equals("ProcessId", ignoreCase = true) || it.equals("process_id", ignoreCase = true)
      } -> "command_status"
      else -> null
    }
  }

  /**
   * From here through normalizeTitle, every member forwards to DefaultDialect with the same
   * arguments, so Jetski behaves like the default in those areas.
   */
  override val termsNotice get() = DefaultDialect.termsNotice

  override fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod> =
    DefaultDialect.authMethods(advertised)

  override fun resolveAuthMethod(
    requestedId: String,
    available: List<AuthMethod>,
  ): AuthMethod? = DefaultDialect.resolveAuthMethod(requestedId, available)

  override fun needsSecret(method: AuthMethod) = DefaultDialect.needsSecret(method)

  override fun authMethodNotice(method: AuthMethod) = DefaultDialect.authMethodNotice(method)

  override val supportsTerminalAuth get() = DefaultDialect.supportsTerminalAuth

  override fun terminalAuthConfig(
    baseConfig: LocalAcpAgentConfig,
    method: AuthMethod,
  ) = DefaultDialect.terminalAuthConfig(baseConfig, method)

  override fun systemPromptDelivery(agentInfo: AgentInfo?) =
    DefaultDialect.systemPromptDelivery(agentInfo)

  override val ideProvidesAgentsMd get() = DefaultDialect.ideProvidesAgentsMd

  override fun sessionMeta(sections: Map<PromptSectionType, String>) =
    DefaultDialect.sessionMeta(sections)

  override suspend fun onLogout(agentEnv: Map<String, String>) =
    DefaultDialect.onLogout(agentEnv)

  override fun promptSectionOperations(interactiveShellEnabled: Boolean) =
    DefaultDialect.promptSectionOperations(interactiveShellEnabled)

  /**
   * A separate overload for failures: it maps a Throwable and does not take part in the tool-name
   * handling used by permission classification.
   */
  override fun classify(error: Throwable): AcpFailure = DefaultDialect.classify(error)

  override fun isClientFsWrapperTool(rawToolName: String?) =
    DefaultDialect.isClientFsWrapperTool(rawToolName)

  override fun timelineVisibility(update: SessionUpdate.ToolCallUpdate) =
    DefaultDialect.timelineVisibility(update)

  override fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder) =
    DefaultDialect.appendMetaForStudioMcpTool(name, builder)

  /**
   * Outgoing tool names are not prefixed here. The room for Jetski's prefix is reserved only
   * through maxStudioMcpToolNameLength.
   */
  override fun toAcpToolName(toolName: String): String = DefaultDialect.toAcpToolName(toolName)

  override fun generateStateUpdate(session: ClientSession) =
    DefaultDialect.generateStateUpdate(session)

  override fun generateStateUpdate(update: SessionUpdate) =
    DefaultDialect.generateStateUpdate(update)

  override fun generateStateUpdate(options: List<SessionConfigOption>) =
    DefaultDialect.generateStateUpdate(options)

  override fun normalizeConfigOptions(rawOptions: List<SessionConfigOption>) =
    DefaultDialect.normalizeConfigOptions(rawOptions)

  override fun normalizeModelOption(rawOptions: List<SessionConfigOption>) =
    DefaultDialect.normalizeModelOption(rawOptions)

  override fun normalizeThoughtLevelOption(rawOptions: List<SessionConfigOption>) =
    DefaultDialect.normalizeThoughtLevelOption(rawOptions)

  override fun selectModelForSlot(slot: ModelSlot, modelOption: AcpSessionState.ConfigOption.SelectOption) =
    DefaultDialect.selectModelForSlot(slot, modelOption)

  override fun selectThoughtLevelForSlot(slot: ModelSlot, thoughtLevelOption: AcpSessionState.ConfigOption.SelectOption) =
    DefaultDialect.selectThoughtLevelForSlot(slot, thoughtLevelOption)

  override fun normalizeModes(rawModes: List<SessionMode>) =
    DefaultDialect.normalizeModes(rawModes)

  override fun normalizeActiveMode(rawModeId: String?) =
    DefaultDialect.normalizeActiveMode(rawModeId)

  override fun normalizeCommands(rawCommands: List<AvailableCommand>) =
    DefaultDialect.normalizeCommands(rawCommands)

  override fun normalizeTitle(rawTitle: String?) = DefaultDialect.normalizeTitle(rawTitle)

  /**
   * With the 14-character prefix "mcp_ide-tools_", maxStudioMcpToolNameLength works out to 64 - 14
   * = 50.
   */
  private const val JETSKI_MAX_TOOL_NAME_LENGTH = 64

  // Prefix Jetski puts before the names of Studio's MCP tools.
  private const val JETSKI_STUDIO_MCP_TOOL_NAME_PREFIX = "mcp_ide-tools_"
}
