package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiTelemetryEvent.AgentInfo
import com.android.studio.ml.metrics.ModelRegistry
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.AntigravityDialect
import com.google.studiobot.agentsdk.acp.dialect.ClaudeDialect
import com.google.studiobot.agentsdk.acp.dialect.CodexDialect
import com.google.studiobot.agentsdk.acp.dialect.CopilotDialect
import com.google.studiobot.agentsdk.acp.dialect.JetskiDialect
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.AcpSessionState

object AgentTelemetryUtils {

  /**
   * Filters model IDs for telemetry. A null ID gives null and "default" is kept as is. If the
   * model provider is first-party, the raw ID is kept. Otherwise, it is matched against known
   * models and the full ID of the best match is returned.
   */
  fun filterModelId(modelId: String?, providerClass: String?): String? =
    when {
      // Null and "default" are checked before the provider so neither is ever looked up in the
      // registry.
      modelId == null -> null
      modelId == "default" -> "default"
      // First-party IDs pass through unchanged; any other ID is replaced by the full ID of its
      // closest registry match.
      isFirstPartyModelProvider(providerClass) -> modelId
      else -> ModelRegistry.bestMatchingModel(modelId).fullId
    }

  private fun isFirstPartyModelProvider(providerClass: String?): Boolean =
    when (providerClass) {
      "Google AI Studio" -> true
      "Gemini" -> true
      "AICode" -> true
      else -> false
    }

  /** Identifies the agent within the type field. */
  fun createAgentInfo(
    agentDescriptor: AgentDescriptor,
    acpSessionState: AcpSessionState? = null
  ): AgentInfo {
    // Built-in descriptors skip the ID lookup and get no name or protocol version.
    if (agentDescriptor.isBuiltIn) {
      return AgentInfo(AgentInfo.AgentType.BUILT_IN)
    }
    return createAgentInfo(agentDescriptor.id, acpSessionState)
  }

  /** Identifies the agent within the type field. */
  fun createAgentInfo(agentId: String, acpSessionState: AcpSessionState? = null): AgentInfo {
    val agentType = toAgentType(agentId)
    return when (agentType) {
      // A built-in ID carries only the type, even when session state is given.
      AgentInfo.AgentType.BUILT_IN ->
        AgentInfo(agentType = agentType)

      else ->
        AgentInfo(
          agentType = agentType,
          agentVersion = if (agentType == AgentInfo.AgentType.OTHER) null
          else acpSessionState?.agentVersion,
          acpProtocolVersion = acpSessionState?.protocolVersion
        )
    }
  }

  private fun toAgentType(agentId: String): AgentInfo.AgentType =
    if (agentId == "android-studio-agent-v2") {
      AgentInfo.AgentType.BUILT_IN
    } else {
      when (AcpDialects.resolve(agentId)) {
        ClaudeDialect -> AgentInfo.AgentType.CLAUDE_CODE
        CodexDialect -> AgentInfo.AgentType.CODEX
        CopilotDialect -> AgentInfo.AgentType.COPILOT
        AntigravityDialect -> AgentInfo.AgentType.ANTIGRAVITY
        JetskiDialect -> AgentInfo.AgentType.JETSKI
        else ->
          when (agentId) {
            "opencode" -> AgentInfo.AgentType.OPENCODE
            "github-copilot-cli" -> AgentInfo.AgentType.COPILOT
            else -> AgentInfo.AgentType.OTHER
          }
      }
    }
}
