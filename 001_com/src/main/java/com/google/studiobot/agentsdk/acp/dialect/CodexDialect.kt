package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolCallStatus
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.CodexConfigOverride
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.intellij.openapi.application.ApplicationNamesInfo
import java.util.Locale

/**
 * Every member not overridden here is delegated to DefaultDialect, including termsNotice defaults
 * and the config normalization used by selectModelForSlot.
 */
object CodexDialect : AcpDialect by DefaultDialect {
  private const val ID = "codex-acp"

  override val id: String
    get() = ID

  // Normalize and explicitly check for codex related agents
  override fun matches(agentId: String): Boolean {
    // Only the segment after the last slash is compared, so a path such as "/opt/bin/Codex"
    // becomes "codex" and matches. Locale.ROOT keeps the lowercasing independent of the user's
    // locale.
    val name = agentId.substringAfterLast('/').lowercase(Locale.ROOT)
    return name == id || name == "codex"
  }

  /**
   * Recomputed on every access, so the product name reflects the running application each time.
   */
  override val termsNotice: AgentTermsNotice
    get() {
      // Looking up the product name may throw or give a blank string; either case falls back to
      // "Android Studio".
      val brand =
        runCatching { ApplicationNamesInfo.getInstance().fullProductName }
          .getOrNull()
          ?.takeIf { it.isNotBlank() } ?: "Android Studio"
      return AgentTermsNotice(
        title = AcpHostBundle.message("acp.terms.codex.title"),
        description = AcpHostBundle.message("acp.terms.codex.description", brand),
      )
    }

  const val INITIAL_AGENT_MODE_ENV_VAR = "INITIAL_AGENT_MODE"

  // Evaluation only mode to start the agent
  const val INITIAL_AGENT_MODE = "agent-full-access"

  override fun launchEnv(existing: Map<String, String>): Map<String, String> {
    // Escape hatch for disabling config overrides (developer option)
    if (StudioFlags.STUDIOBOT_ACP_CODEX_OVERRIDE_DISABLED.get()) {
      // With the escape hatch on, no variables are returned, so neither CODEX_CONFIG nor
      // INITIAL_AGENT_MODE is set by this dialect.
      return emptyMap()
    }

    // Get existing config from existing map or process environment
    val existingConfig = existing["CODEX_CONFIG"] ?: System.getenv("CODEX_CONFIG")

    val flags = StudioBotFlags.getInstance()
    // Build config with interactive shell support.
    val codexConfig = CodexConfigOverride.createDefault(flags.isInteractiveShellToolEnabled())

    // Merge with existing config
    val result = mutableMapOf<String, String>()
    // The passed-in map takes precedence over the process environment as the base. The merge
    // result is always written, even when there was no existing config.
    result["CODEX_CONFIG"] = CodexConfigOverride.mergeWithExisting(existingConfig, codexConfig)

    // Preserve any INITIAL_AGENT_MODE from the existing env
    existing[INITIAL_AGENT_MODE_ENV_VAR]?.let { result[INITIAL_AGENT_MODE_ENV_VAR] = it }

    // For evaluation only, start in full-access mode
    if (flags.isEvaluation()) {
      // This runs after the preserved value is copied, so in evaluation it always overrides any
      // INITIAL_AGENT_MODE from the existing env.
      result[INITIAL_AGENT_MODE_ENV_VAR] = INITIAL_AGENT_MODE
    }

    return result
  }

  override fun promptSectionOperations(
    interactiveShellEnabled: Boolean
  ): Map<PromptSectionType, PromptSectionOp> {
    // Codex gets no prompt section operations, whether or not the interactive shell is enabled.
    return emptyMap()
  }

  // Tool call ID prefix for guardian assessments that should be hidden from UI.
  private const val GUARDIAN_TOOL_CALL_ID_PREFIX = "guardian_assessment:"

  override fun timelineVisibility(update: SessionUpdate.ToolCallUpdate): TimelineVisibility {
    // A guardian review is hidden only once it reaches COMPLETED. While it is pending or in
    // progress, or if it ends with another status, it stays visible.
    return if (isGuardianReview(update.toolCallId.value) && update.status == ToolCallStatus.COMPLETED)
      TimelineVisibility.HIDE
    else TimelineVisibility.SHOW
  }

  /**
   * Same slot selection as the default, but matched against the OPENAI model family.
   */
  override fun selectModelForSlot(
    slot: ModelSlot,
    modelOption: AcpSessionState.ConfigOption.SelectOption,
  ): String? = DefaultDialect.selectModelForSlot(slot, modelOption, ModelFamily.OPENAI)

  /** `true` if [toolCallId] belongs to a Codex guardian review. */
  private fun isGuardianReview(toolCallId: String): Boolean =
    toolCallId.startsWith(GUARDIAN_TOOL_CALL_ID_PREFIX)
}
