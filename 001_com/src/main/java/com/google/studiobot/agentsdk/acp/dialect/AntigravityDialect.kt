/*
 * Adapts the generic ACP dialect contract to one agent harness: a few members carry
 * harness-specific behavior, and the rest forward unchanged to DefaultDialect. Agent ids are
 * matched on their last path segment. Capability metadata then decides whether prompt sections are
 * sent once in session metadata or as a per-turn prefix. sessionMeta builds one metadata object
 * (web tools, an eagerMcpServers list, an output cap and an optional system prompt) and publishes
 * it under two namespace keys. Tool names come from MCP metadata first and fall back to the
 * default name. On logout the keychain entry is removed first, then token files and auth settings
 * under the home directory resolved from the agent environment.
 */
package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionUpdate
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.studiobot.agentsdk.acp.AcpLogger
import com.google.studiobot.agentsdk.acp.AntigravityHarnessSafeFiles
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.tools.AuthMethodNotice
import com.google.studiobot.agentsdk.utils.stringContent
import java.io.File
import java.nio.file.Path
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * ACP vendor dialect for the Antigravity harness.
 *
 * Concrete behaviors:
 *
 * 1. **System delivery**: Flag-driven. Set `_meta.antigravity.systemPrompt.append: true` in the
 *    agent capabilities to opt into session-level meta append. Off by default.
 *
 * 2. **Session-level `_meta` injection**: When sections present, writes the prompt as a raw string
 *    at `sessionMeta.<antigravity, agy>.systemPrompt.append`.
 *
 * 3. **MCP tool identification**: Reads the tool name from `ToolCallUpdate._meta["mcp"]["tool"]`,
 *    falling back to the display title without a trailing question mark.
 *
 * 4. **Logout / state cleanup**: Deletes the macOS keychain password and the token files, and
 *    strips the selected auth type from the settings files.
 *
 * Everything else delegates to [DefaultDialect].
 */
object AntigravityDialect : AcpDialect {

  /**
   * Besides being the dialect id, this value is one of the two names that matches accepts.
   */
  override val id: String = "antigravity-acp"

  override fun matches(agentId: String): Boolean {
    // Only the text after the last slash counts, compared case-insensitively. For example,
    // "tools/Antigravity" becomes "antigravity" and matches. An id with no slash is compared
    // whole.
    val normalized = agentId.substringAfterLast('/').lowercase()
    return normalized == id || normalized == "antigravity"
  }

  // ----- Behavior 1: System prompt flag gating ---------------------------------------

  override fun systemPromptDelivery(agentInfo: AgentInfo?): SystemPromptDelivery {
    val meta = agentInfo?.capabilities?._meta
    // The flag is read as the string at antigravity.systemPrompt.append in the capability _meta. A
    // null agentInfo or a missing key gives null, which is not "true", so delivery falls back to
    // the per-turn prefix.
    val appendEnabled = meta.stringContent(ANTIGRAVITY_META_NAMESPACE, SYSTEM_PROMPT_META_NAMESPACE, APPEND_META_NAMESPACE) == "true"
    return if (appendEnabled) SystemPromptDelivery.SESSION_META_APPEND else SystemPromptDelivery.PER_TURN_PREFIX
  }

  override fun authMethodNotice(method: AuthMethod): AuthMethodNotice? {
    // Only the auth method whose id equals GEMINI_ENTERPRISE_AUTH_METHOD_ID gets a notice. Every
    // other method returns null.
    if (method.id.value != GEMINI_ENTERPRISE_AUTH_METHOD_ID) return null
    return AuthMethodNotice(
      message = AcpHostBundle.message("acp.auth.antigravity.enterprise.mcp.notice"),
      linkUrl = ENTERPRISE_MCP_SETTINGS_URL
    )
  }

  /**
   * Returns exactly one entry, an Append to TOOL_INSTRUCTIONS. The text differs only in whether
   * the interactive-shell guidance about background sessions and waitMsBeforeAsync is included.
   */
  override fun promptSectionOperations(interactiveShellEnabled: Boolean): Map<PromptSectionType, PromptSectionOp> {
    val toolInstructions = if (interactiveShellEnabled) {
      DEFAULT_DEVELOPER_INSTRUCTIONS
    } else {
      NON_INTERACTIVE_DEVELOPER_INSTRUCTIONS
    }
    return mapOf(PromptSectionType.TOOL_INSTRUCTIONS to PromptSectionOp.Append(type = PromptSectionType.TOOL_INSTRUCTIONS, content = toolInstructions))
  }

  override fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject {
    val antigravityMeta = buildJsonObject {
      // These tool names and the output cap are written on every call, whether or not any prompt
      // sections are given.
      put("enabledTools", buildJsonArray {
        WEB_TOOLS.forEach { add(JsonPrimitive(it)) }
      })
      put("eagerMcpServers", buildJsonArray {
        add(JsonPrimitive("ide-tools"))
      })
      put("mcpMaxOutputBytes", JsonPrimitive(MCP_MAX_OUTPUT_BYTES))

      // With an empty sections map, no systemPrompt key is written at all. The harness then
      // receives no append rather than an empty string.
      if (sections.isNotEmpty()) {
        val systemPromptAppend = buildPrompt(sections)
        put(SYSTEM_PROMPT_META_NAMESPACE, buildJsonObject { put(APPEND_META_NAMESPACE, JsonPrimitive(systemPromptAppend)) })
      }
    }
    // The same object is placed under both the current and the legacy namespace key, so a reader
    // of either key sees identical settings.
    return buildJsonObject {
      put(ANTIGRAVITY_META_NAMESPACE, antigravityMeta)
      put(LEGACY_AGY_META_NAMESPACE, antigravityMeta)
    }
  }

  // ----- Behavior 3: MCP tool-name extraction from meta --------------------

  override fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? =
    update._meta.stringContent("mcp", "tool")?.takeIf { it.isNotBlank() } ?: DefaultDialect.rawToolName(update)?.trimTrailingQuestionMark()

  /**
   * Same lookup as the ToolCallUpdate overload, reading the permission request's meta. A blank or
   * missing mcp.tool value falls back to the default name with one trailing "?" removed.
   */
  override fun rawToolName(request: AcpPermissionRequest): String? =
    request.meta.stringContent("mcp", "tool")?.takeIf { it.isNotBlank() } ?: DefaultDialect.rawToolName(request)?.trimTrailingQuestionMark()

  /**
   * Trailing whitespace is trimmed before the suffix is removed, so "Edit file ? " becomes "Edit
   * file ". Only one question mark is dropped.
   */
  private fun String.trimTrailingQuestionMark(): String = trimEnd().removeSuffix("?")

  /**
   * Matching is by substring, so a prefixed name such as "mcp_x_client_edit_file" counts. A null
   * name never does.
   */
  override fun isClientFsWrapperTool(rawToolName: String?): Boolean =
    rawToolName != null && CLIENT_FS_WRAPPER_TOOLS.any { rawToolName.contains(it) }

  // ----- Behavior 4, rest: DefaultDialect delegation + logout cleanup ---
  override val supportsTerminalAuth: Boolean get() = DefaultDialect.supportsTerminalAuth
  override val additionalDirectoriesAtGitRoots: Boolean get() = DefaultDialect.additionalDirectoriesAtGitRoots
  override val termsNotice: AgentTermsNotice? get() = DefaultDialect.termsNotice
  override fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder) =
    DefaultDialect.appendMetaForStudioMcpTool(name, builder)
  /**
   * The keychain entry is deleted before the files on disk are cleared. The home directory comes
   * from the agent environment, not from the current process.
   */
  override suspend fun onLogout(agentEnv: Map<String, String>) {
    deleteMacKeychainPassword(
      serviceSuffix = "gemini",
      accountSuffix = "antigravity-acp"
    )
    clearStateDirectory(geminiHome(agentEnv))
  }

  internal fun geminiHome(agentEnv: Map<String, String>): Path = AntigravityHarnessSafeFiles.resolveHome(agentEnv)

  internal fun clearStateDirectory(home: Path) {
    // The nested token is tried before the root one. A path that is missing or not a regular file
    // is skipped. A failed delete is only logged, so cleanup still continues to the settings
    // files.
    for (token in listOf("antigravity-acp/acp_token.json", "acp_token.json")) {
      val tokenFile = home.resolve(token).toFile()
      if (tokenFile.isFile && !tokenFile.delete()) {
        logger.debug("Failed to delete ${tokenFile.path}")
      }
    }

    // Each settings file that exists is rewritten through removeAuthType. Other keys in the file
    // stay as they are.
    for (settings in listOf("settings.json", "antigravity-acp/settings.json")) {
      val settingsFile = home.resolve(settings).toFile()
      if (settingsFile.isFile) {
        editJsonFile(settingsFile, logger, ::removeAuthType)
      }
    }
  }

  // Drops the selected auth type from the settings, both at the top level and under "security".
  private fun removeAuthType(obj: JsonObject): JsonObject {
    // For example, {"auth":{"type":"a"},"security":{"auth":{"selectedType":"b","x":1}}} becomes
    // {"security":{"auth":{"x":1}}}.
    val map = obj.toMutableMap()
    map.removeAuthKeys("auth")
    val security = map["security"]
    if (security is JsonObject) {
      val securityMap = security.toMutableMap()
      securityMap.removeAuthKeys("auth")
      // An empty "security" object is dropped entirely, even one that was already empty before the
      // auth keys were removed.
      if (securityMap.isEmpty()) {
        map.remove("security")
      } else {
        map["security"] = JsonObject(securityMap)
      }
    }
    return JsonObject(map)
  }

  private fun MutableMap<String, JsonElement>.removeAuthKeys(key: String) {
    // A missing or non-object value under the key is left untouched.
    val auth = this[key] as? JsonObject ?: return
    val authMap = auth.toMutableMap()
    authMap.remove("type")
    authMap.remove("selectedType")
    // The auth object is removed when nothing else remains in it, so no empty {} is written back.
    if (authMap.isEmpty()) {
      remove(key)
    } else {
      this[key] = JsonObject(authMap)
    }
  }
  override fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod> = DefaultDialect.authMethods(advertised)
  override fun resolveAuthMethod(requestedId: String, available: List<AuthMethod>) = DefaultDialect.resolveAuthMethod(requestedId, available)
  override fun needsSecret(method: AuthMethod) = DefaultDialect.needsSecret(method)
  override fun terminalAuthConfig(baseConfig: LocalAcpAgentConfig, method: AuthMethod) =
    DefaultDialect.terminalAuthConfig(baseConfig, method)
  override fun launchEnv(existing: Map<String, String>) = DefaultDialect.launchEnv(existing)
  override fun launchArgs(configured: List<String>) = DefaultDialect.launchArgs(configured)
  override fun classify(request: AcpPermissionRequest) = DefaultDialect.classify(request)
  override fun classify(error: Throwable) = DefaultDialect.classify(error)
  override fun timelineVisibility(update: SessionUpdate.ToolCallUpdate) = DefaultDialect.timelineVisibility(update)
  // Leaves room for the prefix Antigravity puts in front of Studio MCP tool names.
  override val maxStudioMcpToolNameLength: Int = AGY_MAX_TOOL_NAME_LENGTH - AGY_STUDIO_MCP_TOOL_NAME_PREFIX.length
  override fun toAcpToolName(toolName: String) = DefaultDialect.toAcpToolName(toolName)
  override fun generateStateUpdate(session: ClientSession): List<AcpStateUpdate> =
    DefaultDialect.generateStateUpdate(session)
  override fun generateStateUpdate(update: SessionUpdate): List<AcpStateUpdate> =
    DefaultDialect.generateStateUpdate(update)
  override fun generateStateUpdate(options: List<SessionConfigOption>): List<AcpStateUpdate> =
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
  override fun normalizeActiveMode(rawModeId: String?) = DefaultDialect.normalizeActiveMode(rawModeId)
  override fun normalizeCommands(rawCommands: List<AvailableCommand>) =
    DefaultDialect.normalizeCommands(rawCommands)
  override fun normalizeTitle(rawTitle: String?) = DefaultDialect.normalizeTitle(rawTitle)

  /**
   * The logger is created when the object initializes, so it is ready before clearStateDirectory
   * uses it.
   */
  private val logger = AcpLogger.getInstance(AntigravityDialect::class.java)
  const val ANTIGRAVITY_META_NAMESPACE = "antigravity"
  const val LEGACY_AGY_META_NAMESPACE = "agy"
  const val SYSTEM_PROMPT_META_NAMESPACE = "systemPrompt"
  const val APPEND_META_NAMESPACE = "append"
  // Client filesystem wrapper tools, matched by substring of the raw tool name.
  private val CLIENT_FS_WRAPPER_TOOLS = setOf("client_view_file", "client_create_file", "client_edit_file")
  // Web tools enabled for every session.
  private val WEB_TOOLS = listOf("search_web", "read_url_content")

  // Max output size in bytes sent to Antigravity per tool response (48 KB).
  const val MCP_MAX_OUTPUT_BYTES = 48 * 1024

  /**
   * With a 64-character limit and a 14-character prefix, Studio MCP tool names may be at most 50
   * characters.
   */
  private const val AGY_MAX_TOOL_NAME_LENGTH = 64
  private const val AGY_STUDIO_MCP_TOOL_NAME_PREFIX = "mcp_ide-tools_"

  /**
   * Unlike the members above, this value is set here rather than taken from DefaultDialect.
   */
  override val ideProvidesAgentsMd: Boolean = true

  /**
   * authMethodNotice compares this value against the advertised auth method id.
   */
  const val GEMINI_ENTERPRISE_AUTH_METHOD_ID = "oauth-business"
  const val ENTERPRISE_MCP_SETTINGS_URL = "https://developer.android.com/r/studio-ui/gemini/enterprise-enable-mcp-documentation"

  /**
   * Used when interactiveShellEnabled is true. It describes the studio_run_shell_command and
   * studio_interact_shell parameters that replace the harness's own command tools.
   */
  const val DEFAULT_DEVELOPER_INSTRUCTIONS = (
    "Use Android Studio's MCP tools (prefixed with studio_) for interacting with the workspace, " +
    "running terminal commands, and inspecting or editing files.\n" +
    "- Command execution: Use studio_run_shell_command instead of run_command. " +
    "Pass `command` (replaces `CommandLine`), `directory` (replaces `Cwd`), " +
    "`waitMsBeforeAsync` (replaces `WaitMsBeforeAsync`), `description` (replaces `toolSummary`), " +
    "and optional `runInBackground = true`. Each command runs in an isolated subshell; " +
    "working directory does not persist across calls, so pass `directory` instead of running " +
    "standalone `cd`.\n" +
    "- Session management: Use studio_interact_shell instead of manage_task. " +
    "Pass `sessionId` (replaces `TaskId`). Background sessions do not send " +
    "automatic completion notifications; use `action = \"wait\"` with `waitMs` to block " +
    "until completion or interactive prompt (do not stop calling tools to wait for a push notification), " +
    "`action = \"status\"` to poll recent output, `action = \"send_input\"` with `input` " +
    "(including newline) to send stdin, `action = \"kill\"` to terminate, or " +
    "`action = \"list\"` to inspect active sessions.\n" +
    "- Large / truncated output: Full output from background or truncated commands is saved to `outputFile`; " +
    "inspect with studio_read_file or search with studio_grep."
  )

  /**
   * Used when the interactive shell is disabled. It omits session management and
   * waitMsBeforeAsync, and documents timeoutMillis in their place.
   */
  const val NON_INTERACTIVE_DEVELOPER_INSTRUCTIONS = (
    "Use Android Studio's MCP tools (prefixed with studio_) for interacting with the workspace, " +
    "running terminal commands, and inspecting or editing files.\n" +
    "- Command execution: Use studio_run_shell_command instead of run_command. " +
    "Pass `command` (replaces `CommandLine`), `directory` (replaces `Cwd`), " +
    "`description` (replaces `toolSummary`), and `timeoutMillis` for execution timeout. " +
    "Each command runs in an isolated subshell; working directory does not persist across calls, " +
    "so pass `directory` instead of running standalone `cd`."
  )
}
