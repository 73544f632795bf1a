package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.model.AuthEnvVar
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.EnvVarAuth
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.SessionUpdate
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.acp.AcpHostBundle
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.utils.stringContent
import com.intellij.openapi.application.ApplicationNamesInfo
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ClaudeDialect : AcpDialect by DefaultDialect {
  override val id: String = "claude-acp"

  /**
   * Feature flag, defaults to true. If enabled, Claude Code's built-in Bash/Read/Write/Edit tools
   * are replaced with the Studio MCP tools.
   */
  private fun replaceClaudeTools(): Boolean =
    getBooleanFlag("studiobot.acp.claude.replace.tools", true)

  /**
   * Feature flag, defaults to false. If enabled, all the studio mcp tools are marked to always load
   * via their _meta field.
   */
  private fun alwaysLoadStudioTools(): Boolean =
    getBooleanFlag("studiobot.acp.claude.always.load.studio.tools", false)

  /**
   * Reads a boolean system property, falling back to [default] when it is unset or not a strict
   * boolean.
   */
  private fun getBooleanFlag(name: String, default: Boolean): Boolean {
    // An unset property and a value such as "yes" or "1" both give the default; only "true" or
    // "false" (toBooleanStrictOrNull) override it.
    val value = System.getProperty(name) ?: return default
    return value.toBooleanStrictOrNull() ?: default
  }

  private fun toolReplacements(): Map<String, String> {
    // An empty map switches off both the disallowedTools/toolAliases options in sessionMeta and
    // the replacement names in toolsLoadedUpFront.
    if (!replaceClaudeTools()) return emptyMap()
    // Maps Built-in Claude Tools to Google provided Studio Tools
    return mapOf(
      "Bash" to "run_shell_command",
      "Read" to "read_file",
      "Write" to "write_file",
      "Edit" to "replace_file_content",
    )
  }

  /**
   * Empty whenever the built-in tools are not replaced, so no tool is marked for up-front loading
   * by name in that case.
   */
  private fun toolsLoadedUpFront(): Set<String> = buildSet {
    if (replaceClaudeTools()) {
      // Studio replacements for Bash, Read, Write and Edit
      addAll(toolReplacements().values)
      if (StudioBotFlags.getInstance().isInteractiveShellToolEnabled()) {
        addAll(listOf("interact_shell", "hand_off"))
      }
    }
  }

  /** Claude receives the system prompt appended through the session _meta. */
  override fun systemPromptDelivery(agentInfo: AgentInfo?): SystemPromptDelivery =
    SystemPromptDelivery.SESSION_META_APPEND

  override fun promptSectionOperations(
    interactiveShellEnabled: Boolean
  ): Map<PromptSectionType, PromptSectionOp> = emptyMap()

  override fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject = buildJsonObject {
    putJsonObject("claudeCode") {
      // Emit raw SDK messages if requested. Useful for debugging.
      if (getBooleanFlag("studiobot.acp.claude.debug", false)) {
        put("emitRawSDKMessages", true)
      }
      // Replace Claude Built-in read/write/terminal with Studio MCP
      toolReplacements().takeIf { it.isNotEmpty() }?.let { toolReplacements ->
        putJsonObject("options") {
          // disallowedTools keeps Claude from loading the replaced built-in tools.
          putJsonArray("disallowedTools") { toolReplacements.keys.forEach { add(it) } }
          // toolAliases points each built-in tool at its Studio replacement.
          putJsonObject("toolAliases") {
            // Each alias carries the same prefix as toAcpToolName, e.g. "Read" maps to
            // "mcp__ide-tools__studio_read_file".
            toolReplacements.forEach { (builtinToolName, studioToolName) ->
              put(builtinToolName, "$TOOL_NAME_PREFIX$studioToolName")
            }
          }
        }
      }
    }

    putJsonObject("systemPrompt") {
      // Exclude Claude Code's dynamic prompt sections.
      put("excludeDynamicSections", true)

      // Sections are passed through unchanged because promptSectionOperations returns no
      // operations for this dialect.
      var prompt = buildPrompt(sections)

      // When the built-in tools are replaced, append guidance to use the Studio MCP tools instead.
      if (replaceClaudeTools()) {
        // The interactive variant names interact_shell, so it is chosen by the same flag that adds
        // interact_shell and hand_off to the up-front tools.
        val interactiveShellToolPrompt =
          if (StudioBotFlags.getInstance().isInteractiveShellToolEnabled()) {
            DEFAULT_DEVELOPER_INSTRUCTIONS
          } else {
            NON_INTERACTIVE_DEVELOPER_INSTRUCTIONS
          }
        // Two newlines keep the tool guidance a separate paragraph after the built prompt.
        prompt = "$prompt\n\n$interactiveShellToolPrompt"
      }

      put("append", prompt)
    }
  }

  /** Marks the tools that Claude should load up front. */
  override fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder) {
    // Either condition is enough: with alwaysLoadStudioTools on, every Studio tool gets the flag,
    // not only the replacements and shell tools.
    if (name in toolsLoadedUpFront() || alwaysLoadStudioTools()) builder.put("anthropic/alwaysLoad", true)
  }

  /** Extracts raw tool name in Claude from metadata. */
  override fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? =
    update._meta.stringContent("claudeCode", "toolName")?.takeIf { it.isNotBlank() }
      ?: DefaultDialect.rawToolName(update)

  // ------------------------------------------------------------------------
  // Claude specific auth method
  //
  // Claude's own login methods are filtered out and an API key method is
  // offered instead.
  // ------------------------------------------------------------------------

  private val API_KEY_AUTH_METHOD =
    AuthMethod.EnvVarAuth(
      id = AuthMethodId("api-key"),
      name = "API key",
      description = "Authenticate using an ANTHROPIC_API_KEY environment variable",
      vars =
        listOf(
          AuthEnvVar(name = "ANTHROPIC_API_KEY", label = "Anthropic API Key", secret = true)
        ),
    )

  /** List of known Claude ACP agent ids/aliases. */
  public val AGENT_IDS: Set<String> =
    setOf(
      "claude-acp",
      "claude",
      "claude-code",
      "claude-code-acp",
      "claude-agent-acp",
    )

  /** AuthMethods advertised by Claude that are filtered out. */
  private val UNSUPPORTED_AUTH_METHOD_IDS = setOf("claude-ai-login", "claude-login")

  /** Matches the last path segment of the agent id, case-insensitively, against [AGENT_IDS]. */
  override fun matches(agentId: String): Boolean =
    agentId.substringAfterLast('/').lowercase(Locale.ROOT) in AGENT_IDS

  /**
   * The result always contains an auth method with the "api-key" id, either the advertised one or
   * API_KEY_AUTH_METHOD.
   */
  override fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod> {
    // Unsupported login methods are dropped before the API key check; a null advertised list stays
    // null for DefaultDialect, and the key check treats it as empty.
    val sanitizedMethods = advertised?.filterNot { it.id.value in UNSUPPORTED_AUTH_METHOD_IDS }
    val advertisedIncludesApiKey = advertised.orEmpty().any { it.id == API_KEY_AUTH_METHOD.id }
    return if (advertisedIncludesApiKey) {
      DefaultDialect.authMethods(sanitizedMethods)
    } else {
      // The API key method is appended only when the agent did not already advertise the same id,
      // so the result never holds it twice.
      DefaultDialect.authMethods(sanitizedMethods) + API_KEY_AUTH_METHOD
    }
  }

  override fun resolveAuthMethod(requestedId: String, available: List<AuthMethod>): AuthMethod? =
    DefaultDialect.resolveAuthMethod(requestedId, authMethods(available))

  /**
   * Classifies user-facing failures for Claude ACP.
   *
   * For auth-required failures, the error's first message is used as the reason when it is not
   * blank.
   */
  override fun classify(error: Throwable): AcpFailure =
    when (val failure = DefaultDialect.classify(error)) {
      is AcpFailure.AuthRequired ->
        failure.copy(
          reason = firstMessage(error).takeIf { reason -> reason.isNotBlank() },
        )
      else -> failure
    }

  override fun toAcpToolName(toolName: String): String {
    return "$TOOL_NAME_PREFIX$toolName"
  }

  override fun selectModelForSlot(
    slot: ModelSlot,
    modelOption: AcpSessionState.ConfigOption.SelectOption,
  ): String? = DefaultDialect.selectModelForSlot(slot, modelOption, ModelFamily.CLAUDE)

  override val termsNotice: AgentTermsNotice
    get() {
      // Falls back to "Android Studio" when the product name lookup throws, returns null or is
      // blank.
      val ideName =
        runCatching { ApplicationNamesInfo.getInstance().fullProductName }
          .getOrNull()
          ?.takeIf { it.isNotBlank() } ?: "Android Studio"
      return AgentTermsNotice(
        title = AcpHostBundle.message("acp.terms.claude.title"),
        description = AcpHostBundle.message("acp.terms.claude.description", ideName),
      )
    }

  /**
   * Fixed for this dialect; it does not depend on which auth methods are advertised.
   */
  override val supportsTerminalAuth: Boolean = true

  // Prefix Claude gives to Studio MCP tool names.
  const val TOOL_NAME_PREFIX = "mcp__ide-tools__studio_"

  // Guidance appended to the system prompt when the interactive shell tool is enabled.
  const val DEFAULT_DEVELOPER_INSTRUCTIONS =
    "Use Android Studio's MCP tools (prefixed with $TOOL_NAME_PREFIX) for interacting with the workspace, running terminal commands, and inspecting or editing files.\n" +
      "- Command execution: Use ${TOOL_NAME_PREFIX}run_shell_command instead of Bash. Pass `command` for the command, `directory` to set working directory, `description` for a short summary, `waitMsBeforeAsync` for how long to wait before moving to background (default 30000ms), and `runInBackground = true` to start in background immediately. Each command runs in an isolated subshell; working directory does not persist across calls, so pass `directory` instead of running standalone `cd`.\n" +
      "- Background sessions & stdin: Sessions started by ${TOOL_NAME_PREFIX}run_shell_command belong to Android Studio, not to your own background task system, so TaskStop does not apply to them. Manage them with ${TOOL_NAME_PREFIX}interact_shell, passing the `sessionId` from the run_shell_command result: `action = \"status\"` to poll output, `action = \"wait\"` with `waitMs` to block until completion or an interactive prompt, `action = \"send_input\"` with `input` (including newline) to send interactive stdin, `action = \"kill\"` (or `terminate = true`) to stop the process, `filter` to filter output by regex, or `action = \"list\"` to list active sessions. Keep using TaskStop for your own background tasks, such as subagents.\n" +
      "- Large / truncated output: Full output from background or truncated commands is saved to `outputFile`; inspect with ${TOOL_NAME_PREFIX}read_file or search with ${TOOL_NAME_PREFIX}grep."

  // Guidance appended to the system prompt when the interactive shell tool is disabled.
  const val NON_INTERACTIVE_DEVELOPER_INSTRUCTIONS =
    "Use Android Studio's MCP tools (prefixed with $TOOL_NAME_PREFIX) for interacting with the workspace, running terminal commands, and inspecting or editing files.\n" +
      "- Command execution: Use ${TOOL_NAME_PREFIX}run_shell_command instead of Bash. Pass `command` for the command, `directory` to set working directory, and `timeoutMillis` for execution timeout. Each command runs in an isolated subshell; working directory does not persist across calls, so pass `directory` instead of running standalone `cd`."
}
