/*
 * Answers every query of the StudioBotFlags interface, mostly with constants that fix a feature on
 * or off, and for a minority by asking FeatureFlagsService. Each delegating method calls
 * FeatureFlagsService.getInstance() afresh on every call instead of holding the instance. Those
 * answers therefore track whatever the service reports at that moment, while the constant answers
 * change only with an edit here. The class keeps no state of its own, so calls need no particular
 * order.
 */
package com.google.tools.intellij.aiplugin.flag

import com.android.studio.ml.bot.StudioBotFlags

class AiPluginCoreFlags : StudioBotFlags {
  /**
   * Always share local context.
   */
  override fun alwaysShareContext(): Boolean = true

  override fun isEditorActionContextEnabled(): Boolean = true
  override fun isTestGenerationEnabled(): Boolean = false
  override fun useRecentFilesContext(): Boolean = true
  override fun isAgentsMdGenerationEnabled(): Boolean {
    return false
  }
  override fun isKbEnabled(): Boolean = false
  override fun useBm25ForFindFilesTool(): Boolean = false
  override fun useBm25ForGrepTool(): Boolean = false
  override fun isCompilerErrorContextEnabled(): Boolean = false
  override fun isMergeConflictsActionEnabled(): Boolean = false
  override fun isProjectFactsContextEnabled(): Boolean = false
  /**
   * The limit comes straight from the service as a Long with no clamping or default applied here,
   * so whatever the service holds, zero or negative included, is passed on unchanged.
   */
  override fun folderContextMaxIncludedFiles(): Long = FeatureFlagsService.getInstance().folderContextMaxIncludedFiles()
  override fun isPromptLibraryEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.customPromptsEnabled()
  }
  /**
   * Built-in prompts stay off even when the service turns the prompt library on above, so the
   * library can be enabled without its built-in prompts, while chat lookup below is fixed on.
   */
  override fun usePromptLibraryBuiltInPrompts(): Boolean = false
  override fun isPromptLibraryRulesEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.isCustomRulesEnabled()
  }
  override fun isPromptLibraryChatLookupEnabled(): Boolean = true
  /**
   * Host and settings (next method) both read isMcpServerEnabled, so they always switch together;
   * the registry and UI-server flags below stay off whatever the service says.
   */
  override fun isMcpHostEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.isMcpServerEnabled()
  }
  override fun isMcpSettingsEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.isMcpServerEnabled()
  }
  override fun isMcpRegistryEnabled(): Boolean = false

  override fun isStudiobotMcpUiServersEnabled(): Boolean = false

  override fun isAcpClientEnabled() = false

  /**
   * Apply and accept (below) share structuredCodeEditsEnabled and flip as a pair, while the
   * replace-text tool reads its own service flag and can differ from them.
   */
  override fun isApplyChangesActionEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.structuredCodeEditsEnabled()
  }
  override fun isReplaceTextToolEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.isReplaceTextToolEnabled()
  }
  override fun isAcceptChangesActionEnabled(): Boolean {
    val state = FeatureFlagsService.getInstance()
    return state.structuredCodeEditsEnabled()
  }

  /**
   * Debouncing is fixed on and its length fixed at 550 by a constant rather than a service value,
   * so tuning it means changing the next line.
   */
  override fun isDebounceAfterFetchingEnabled() = true
  override fun debounceAfterFetchingMs() = 550L
  override fun isSuggestionSmartGroupingEnabled() = false
  override fun isQueryCodeCompletionEnabled(): Boolean = false

  override fun isQueryCyclicExpandEnabled() = false

  override fun isCodeSearchPaginationEnabled() = false

  override fun isFixWithGeminiEditorActionEnabled() = true

  override fun areBuildConfigFilesInAskGeminiContextIncluded() = false

  /**
   * Unlike its neighbours this answers with an enum constant, Never, from the StudioBotFlags
   * companion rather than a Boolean.
   */
  override fun supportGiasDasherAccounts() = StudioBotFlags.Companion.DasherAccountSupportMode.Never

  override fun isShowShimmeringPlaceholder() = false

  override fun isSlashCommandEnabled(): Boolean = true

  override fun isNewProjectAgentEnabled(): Boolean = false

  override fun isWebSearchToolEnabled() = false

  override fun verifyUserTierInAidaRpcs() = true

  override fun isNextPredictionLiteEnabled() = false
  override fun isNextPredictionDebugSettingsEnabled() = false
  override fun isChangeReviewAgentEnabled(): Boolean = false
  override fun isChangeReviewWalkthroughEnabled(): Boolean = false

  /**
   * The isAgentMode argument is ignored: the answer is true for agent and non-agent callers alike.
   */
  override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean) = true
  override fun isNewProjectAgentUiPlanEnabled() = false
  override fun deleteResponseAfterStop() = true
  override fun isEditChatRequestButtonEnabled() = true
  override fun isDeleteChatRequestButtonEnabled() = true
  override fun isRegenerateChatRequestButtonEnabled() = true

  override fun isModelManagerEnabled() = false
  override fun isLocalGemmaEnabled() = false
  /**
   * This and the inline-diff, checkpoint and Lucindex lookups below delegate to the service; every
   * other flag in this stretch is a constant.
   */
  override fun isGCAModelPickerEnabled() = FeatureFlagsService.getInstance().isGCAModelPickerEnabled()
  override fun isTerminalSelectionEnabled() = true
  override fun isInlineDiffEnabled() = FeatureFlagsService.getInstance().isInlineDiffEnabled()
  override fun isChatCheckpointEnabled() = FeatureFlagsService.getInstance().isChatCheckpointEnabled()
  override fun isTipsCardEnabled() = true
  override fun isMessageQueueEnabled() = false
  override fun useLucindexForRag() = FeatureFlagsService.getInstance().isLucindexForRagEnabled()
  override fun isAskUserToolEnabled(): Boolean = false
  override fun isAskUserInQueryBoxEnabled(): Boolean = false
  override fun isPermissionRequestInQueryBoxEnabled(): Boolean = false
  override fun isToolTimeoutMonitorEnabled(): Boolean = true
  override fun isAgentPermissionModesEnabled() = false
  override fun isSubAgentToolsEnabled() = false
  override fun isSkillsEnabled(): Boolean = false
  override fun isSkillsV2Enabled(): Boolean = false
  override fun isSkillsManagementUxEnabled(): Boolean = false
  override fun isSkillsAgentToolsEnabled(): Boolean = false
  override fun isCustomSkillCatalogsEnabled(): Boolean = false
  override fun studioBotPlanMode(): StudioBotFlags.StudioBotPlanMode = StudioBotFlags.StudioBotPlanMode.NONE
  override fun isAiCodeBackendEnabled() = false
  /**
   * Quota UI is the last service-backed flag; from here to the end every answer is a fixed false.
   */
  override fun isUserQuotaUiEnabled() = FeatureFlagsService.getInstance().isUserQuotaUiEnabled()
  override fun isAgentEditorTabEnabled() = false
  override fun isAgentNestedEditorEnabled() = false
  override fun isAgentV2TelemetryEnabled() = false
  override fun isTimelineInDebugMode(): Boolean = false
  override fun isSymbolLinkificationEnabled() = false
  override fun isRenderToolDiffViewerEnabled() = false
  override fun isTaskProgressUiEnabled() = false
  override fun isTaskProgressUiInChatEnabled() = false
  override fun isShowMappedCallsEnabled() = false
  override fun isAgyHarnessEnabled() = false

}
