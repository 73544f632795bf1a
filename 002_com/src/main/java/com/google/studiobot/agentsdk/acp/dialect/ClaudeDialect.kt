/*
 * Interprets ACP for Claude agents and hands every member it does not override to DefaultDialect.
 * Each boolean flag is read from system properties on every call rather than cached, so a changed
 * property affects the next session built. The single tool-replacement map feeds both the
 * `session/new` metadata (blocked built-ins, aliases and extra prompt text) and the per-tool
 * `alwaysLoad` marking. Tool names and authentication failures are refined on top of
 * DefaultDialect's results.
 */
package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.model.SessionUpdate
import com.google.aiplugin.acp.AcpHostBundle
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.utils.stringContent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Claude-code / claude-code-acp interpretation.
 *
 * Behavior is gated by JVM system properties:
 * - `studiobot.acp.claude.replace.tools` (default true): replace `Bash`/`Read`/`Write`/`Edit`
 *   with Studio's MCP tools.
 * - `studiobot.acp.claude.always.load.studio.tools` (default false): mark Studio MCP tools with
 *   `anthropic/alwaysLoad: true`.
 * - `studiobot.acp.claude.debug` (default false): pass `emitRawSDKMessages: true` to the agent.
 */
object ClaudeDialect : AcpDialect by DefaultDialect {

  override val id: String = "claude-acp"

  override val systemPromptDelivery: SystemPromptDelivery = SystemPromptDelivery.SESSION_META_APPEND

  private val AGENT_IDS = setOf(
    "claude-acp",
    "claude",
    "claude-code",
    "claude-code-acp",
    "claude-agent-acp",
  )

  override fun matches(agentId: String): Boolean {
    // Only the text after the last slash is compared, ignoring case, so "npm/Claude-Code" matches
    // through "claude-code".
    return agentId.substringAfterLast('/').lowercase() in AGENT_IDS
  }

  override val termsNotice: AgentTermsNotice
    get() = AgentTermsNotice(
      title = AcpHostBundle.message("acp.terms.claude.title"),
      description = AcpHostBundle.message("acp.terms.claude.description"),
    )

  private fun getBooleanFlag(name: String, defaultValue: Boolean): Boolean {
    // toBooleanStrictOrNull accepts only exactly "true" or "false", so values such as "TRUE", "1"
    // or an unset property fall back to the default.
    return System.getProperty(name)?.toBooleanStrictOrNull() ?: defaultValue
  }

  private fun replaceClaudeTools(): Boolean =
    getBooleanFlag("studiobot.acp.claude.replace.tools", true)

  private fun alwaysLoadStudioTools(): Boolean =
    getBooleanFlag("studiobot.acp.claude.always.load.studio.tools", false)

  /**
   * An empty map turns off the options block in sessionMeta, the appended instructions and the
   * name-based alwaysLoad check.
   */
  private fun toolReplacements(): Map<String, String> = if (replaceClaudeTools()) {
    mapOf(
      "Bash" to "run_shell_command",
      "Read" to "read_file",
      "Write" to "write_file",
      "Edit" to "replace_file_content",
    )
  } else {
    emptyMap()
  }

  const val TOOL_NAME_PREFIX = "mcp__ide-tools__studio_mcp_"
  const val DEFAULT_DEVELOPER_INSTRUCTIONS = "Use Android Studio's MCP tools (prefixed with $TOOL_NAME_PREFIX) for interacting with the workspace, running terminal commands, and inspecting or editing files."

  override fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject {
    return buildJsonObject {
      putJsonObject("claudeCode") {
        if (getBooleanFlag("studiobot.acp.claude.debug", false)) {
          put("emitRawSDKMessages", true)
        }
        val toolReplacements = toolReplacements()
        if (toolReplacements.isNotEmpty()) {
          putJsonObject("options") {
            putJsonArray("disallowedTools") {
              // The built-in tools are blocked here and then redirected by the aliases below.
              toolReplacements.keys.forEach { add(it) }
            }
            putJsonObject("toolAliases") {
              // Each alias adds the prefix, so "Bash" maps to
              // "mcp__ide-tools__studio_mcp_run_shell_command".
              toolReplacements.forEach { (builtInToolName, studioToolName) ->
                put(builtInToolName, "$TOOL_NAME_PREFIX$studioToolName")
              }
            }
          }
        }
      }
      putJsonObject("systemPrompt") {
        put("excludeDynamicSections", true)
        var promptAppend = buildPrompt(sections)
        // The instructions are appended only when replacement is on, after a blank line that
        // follows the built prompt.
        if (replaceClaudeTools()) {
          promptAppend += "\n\n$DEFAULT_DEVELOPER_INSTRUCTIONS"
        }
        put("append", promptAppend)
      }
    }
  }

  override fun appendMetaForStudioMcpTool(
    name: String,
    builder: JsonObjectBuilder
  ) {
    // The name is compared with the unprefixed Studio names, such as "read_file". With alwaysLoad
    // enabled, every Studio tool is marked.
    if (name in toolReplacements().values || alwaysLoadStudioTools()) {
      builder.put("anthropic/alwaysLoad", true)
    }
  }

  override fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? {
    val claudeCodeToolName = update._meta.stringContent("claudeCode", "toolName")
    // A missing or blank Claude tool name falls back to DefaultDialect's lookup.
    if (!claudeCodeToolName.isNullOrBlank()) return claudeCodeToolName
    return DefaultDialect.rawToolName(update)
  }

  override fun classify(error: Throwable): AcpFailure {
    val base = DefaultDialect.classify(error)
    // Only authentication failures are changed. Every other failure passes through unchanged.
    if (base !is AcpFailure.AuthRequired) return base
    // A blank message becomes null instead of an empty string.
    return base.copy(message = firstMessage(error).takeIf { it.isNotBlank() })
  }
}
