/*
 * Routes every StudioBotFlags query to a flag provider that is picked at call time from the
 * IntelliJ application's extension area. Each override in the object is a one-line delegation to
 * flagsForCurrentIde. That helper takes the first registered implementation of the StudioBotFlags
 * extension point. If there is no application, no such extension point or no extension, it falls
 * back to DefaultToDisabledStudioBotFlags. Nothing is cached between calls, so every flag read
 * repeats the lookup and reflects whatever extensions are registered at that moment;
 * isTaskProgressUiInChatEnabled is the one getter that combines two flags instead of passing one
 * through.
 */
package com.android.studio.ml.bot

import com.intellij.openapi.application.ApplicationManager

/**
 * Callers can hold this singleton as a StudioBotFlags without knowing which provider supplies the
 * values. Because the object is concrete, any abstract method added to StudioBotFlags needs a
 * matching override here, normally written as the same one-line delegation.
 */
internal object CurrentStudioBotFlags : StudioBotFlags {

  override fun alwaysShareContext() = flagsForCurrentIde().alwaysShareContext()

  override fun isImportProjectEnabled() = flagsForCurrentIde().isImportProjectEnabled()

  override fun isNpaOnboardingEnabled() = flagsForCurrentIde().isNpaOnboardingEnabled()

  override fun isEditorActionContextEnabled() = flagsForCurrentIde().isEditorActionContextEnabled()

  override fun isTestGenerationEnabled() = flagsForCurrentIde().isTestGenerationEnabled()

  override fun useRecentFilesContext() = flagsForCurrentIde().useRecentFilesContext()

  override fun isAgentsMdGenerationEnabled() = flagsForCurrentIde().isAgentsMdGenerationEnabled()

  override fun isKbEnabled() = flagsForCurrentIde().isKbEnabled()

  override fun useBm25ForFindFilesTool() = flagsForCurrentIde().useBm25ForFindFilesTool()

  override fun useBm25ForGrepTool() = flagsForCurrentIde().useBm25ForGrepTool()

  override fun isCompilerErrorContextEnabled() = flagsForCurrentIde().isCompilerErrorContextEnabled()

  override fun isProjectFactsContextEnabled() = flagsForCurrentIde().isProjectFactsContextEnabled()

  /**
   * This count, like debounceAfterFetchingMs, maxToolOutputTokens, toolOutputPrefixPercent and
   * maxAgentLlmCalls further down, is passed through exactly as the provider returns it; this
   * object applies no range, sign or zero check, so any limits must be enforced by the provider or
   * by the caller.
   */
  override fun folderContextMaxIncludedFiles() = flagsForCurrentIde().folderContextMaxIncludedFiles()

  override fun isPromptLibraryEnabled() = flagsForCurrentIde().isPromptLibraryEnabled()

  override fun usePromptLibraryBuiltInPrompts() = flagsForCurrentIde().usePromptLibraryBuiltInPrompts()

  override fun isPromptLibraryRulesEnabled() = flagsForCurrentIde().isPromptLibraryRulesEnabled()

  override fun isPromptLibraryChatLookupEnabled() = flagsForCurrentIde().isPromptLibraryChatLookupEnabled()

  override fun isMcpHostEnabled() = flagsForCurrentIde().isMcpHostEnabled()

  override fun isMcpSettingsEnabled() = flagsForCurrentIde().isMcpSettingsEnabled()

  override fun isMcpRegistryEnabled() = flagsForCurrentIde().isMcpRegistryEnabled()

  override fun isStudiobotMcpUiServersEnabled() = flagsForCurrentIde().isStudiobotMcpUiServersEnabled()

  override fun isAcpClientEnabled() = flagsForCurrentIde().isAcpClientEnabled()

  override fun isApplyChangesActionEnabled() = flagsForCurrentIde().isApplyChangesActionEnabled()

  override fun isReplaceTextToolEnabled() = flagsForCurrentIde().isReplaceTextToolEnabled()

  override fun isInteractiveShellToolEnabled() = flagsForCurrentIde().isInteractiveShellToolEnabled()

  override fun isAcceptChangesActionEnabled() = flagsForCurrentIde().isAcceptChangesActionEnabled()

  override fun isDebounceAfterFetchingEnabled() = flagsForCurrentIde().isDebounceAfterFetchingEnabled()

  override fun debounceAfterFetchingMs() = flagsForCurrentIde().debounceAfterFetchingMs()

  override fun isSuggestionSmartGroupingEnabled() = flagsForCurrentIde().isSuggestionSmartGroupingEnabled()

  override fun isQueryCodeCompletionEnabled() = flagsForCurrentIde().isQueryCodeCompletionEnabled()

  override fun isQueryCyclicExpandEnabled() = flagsForCurrentIde().isQueryCyclicExpandEnabled()

  override fun isCodeSearchPaginationEnabled() = flagsForCurrentIde().isCodeSearchPaginationEnabled()

  override fun isRenderToolRollbackEnabled() = flagsForCurrentIde().isRenderToolRollbackEnabled()

  override fun isFixWithGeminiEditorActionEnabled() = flagsForCurrentIde().isFixWithGeminiEditorActionEnabled()

  override fun areBuildConfigFilesInAskGeminiContextIncluded() = flagsForCurrentIde().areBuildConfigFilesInAskGeminiContextIncluded()

  /**
   * The explicit return type names the mode type nested in the StudioBotFlags companion; the value
   * itself comes straight from the resolved provider.
   */
  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode = flagsForCurrentIde().supportGiasDasherAccounts()

  override fun getCompletionGhostTextHintStyle(): StudioBotFlags.Companion.CompletionGhostTextHintStyle =
    flagsForCurrentIde().getCompletionGhostTextHintStyle()

  override fun isShowShimmeringPlaceholder() =
    flagsForCurrentIde().isShowShimmeringPlaceholder()

  override fun isSlashCommandEnabled() = flagsForCurrentIde().isSlashCommandEnabled()

  override fun isNewProjectAgentEnabled() = flagsForCurrentIde().isNewProjectAgentEnabled()

  override fun isWebSearchToolEnabled() = flagsForCurrentIde().isWebSearchToolEnabled()

  override fun verifyUserTierInAidaRpcs() = flagsForCurrentIde().verifyUserTierInAidaRpcs()

  override fun isNextPredictionLiteEnabled() = flagsForCurrentIde().isNextPredictionLiteEnabled()

  override fun isNextPredictionDebugSettingsEnabled() = flagsForCurrentIde().isNextPredictionDebugSettingsEnabled()

  override fun isChangeReviewAgentEnabled() = flagsForCurrentIde().isChangeReviewAgentEnabled()

  override fun isChangeReviewWalkthroughEnabled() = flagsForCurrentIde().isChangeReviewWalkthroughEnabled()

  override fun isMergeConflictsActionEnabled() = flagsForCurrentIde().isMergeConflictsActionEnabled()

  /**
   * The isAgentMode argument is forwarded unchanged, so only the provider decides whether agent
   * mode changes the answer.
   */
  override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean) = flagsForCurrentIde().isQueryStateInTimelineEnabled(isAgentMode)

  override fun isNewProjectAgentUiPlanEnabled() = flagsForCurrentIde().isNewProjectAgentUiPlanEnabled()

  override fun deleteResponseAfterStop() = flagsForCurrentIde().deleteResponseAfterStop()

  override fun isEditChatRequestButtonEnabled() = flagsForCurrentIde().isEditChatRequestButtonEnabled()

  override fun isDeleteChatRequestButtonEnabled() = flagsForCurrentIde().isDeleteChatRequestButtonEnabled()

  override fun isRegenerateChatRequestButtonEnabled() = flagsForCurrentIde().isRegenerateChatRequestButtonEnabled()

  override fun isPersonalizedGreetingDisabled() = flagsForCurrentIde().isPersonalizedGreetingDisabled()

  override fun isLocalGemmaEnabled() = flagsForCurrentIde().isLocalGemmaEnabled()

  override fun isModelManagerEnabled() = flagsForCurrentIde().isModelManagerEnabled()

  override fun isThinkingLevelsEnabled() = flagsForCurrentIde().isThinkingLevelsEnabled()

  override fun isGCAModelPickerEnabled() = flagsForCurrentIde().isGCAModelPickerEnabled()

  override fun isVerboseBackendTracingEnabled() = flagsForCurrentIde().isVerboseBackendTracingEnabled()

  override fun isTerminalSelectionEnabled() = flagsForCurrentIde().isTerminalSelectionEnabled()

  override fun isChatCheckpointEnabled() = flagsForCurrentIde().isChatCheckpointEnabled()

  override fun isTipsCardEnabled() = flagsForCurrentIde().isTipsCardEnabled()

  override fun isMessageQueueEnabled() = flagsForCurrentIde().isMessageQueueEnabled()

  override fun isAskUserToolEnabled() = flagsForCurrentIde().isAskUserToolEnabled()

  override fun isAskUserInQueryBoxEnabled() = flagsForCurrentIde().isAskUserInQueryBoxEnabled()

  override fun isPermissionRequestInQueryBoxEnabled() = flagsForCurrentIde().isPermissionRequestInQueryBoxEnabled()

  override fun isToolTimeoutMonitorEnabled() = flagsForCurrentIde().isToolTimeoutMonitorEnabled()

  override fun isAgentPermissionModesEnabled(): Boolean = flagsForCurrentIde().isAgentPermissionModesEnabled()

  override fun isSubAgentToolsEnabled() = flagsForCurrentIde().isSubAgentToolsEnabled()

  override fun useLucindexForRag() = flagsForCurrentIde().useLucindexForRag()

  override fun isInlineDiffEnabled() = flagsForCurrentIde().isInlineDiffEnabled()

  override fun isModelIdHintEnabled() = flagsForCurrentIde().isModelIdHintEnabled()

  override fun isG1IntegrationEnabled(): Boolean = flagsForCurrentIde().isG1IntegrationEnabled()

  override fun isImageRefEnabled(): Boolean = flagsForCurrentIde().isImageRefEnabled()

  override fun isSkillsEnabled(): Boolean = flagsForCurrentIde().isSkillsEnabled()

  override fun isEvaluation(): Boolean = flagsForCurrentIde().isEvaluation()

  override fun isSkillsV2Enabled(): Boolean = flagsForCurrentIde().isSkillsV2Enabled()

  override fun isSkillsManagementUxEnabled(): Boolean = flagsForCurrentIde().isSkillsManagementUxEnabled()

  override fun isSkillsAgentToolsEnabled(): Boolean = flagsForCurrentIde().isSkillsAgentToolsEnabled()

  override fun isCustomSkillCatalogsEnabled(): Boolean = flagsForCurrentIde().isCustomSkillCatalogsEnabled()

  override fun isQuickEditEnabled(): Boolean = flagsForCurrentIde().isQuickEditEnabled()

  override fun maxToolOutputTokens(): Int = flagsForCurrentIde().maxToolOutputTokens()

  override fun isCentralToolTokenCappingEnabled(): Boolean = flagsForCurrentIde().isCentralToolTokenCappingEnabled()

  override fun toolOutputPrefixPercent(): Int = flagsForCurrentIde().toolOutputPrefixPercent()

  override fun studioBotPlanMode() = flagsForCurrentIde().studioBotPlanMode()

  override fun isGuidedModeEnabled() = flagsForCurrentIde().isGuidedModeEnabled()

  override fun isAskForMoreDetailEnabled() = flagsForCurrentIde().isAskForMoreDetailEnabled()

  override fun maxAgentLlmCalls() = flagsForCurrentIde().maxAgentLlmCalls()

  override fun isAiCodeBackendEnabled() = flagsForCurrentIde().isAiCodeBackendEnabled()

  override fun isUserQuotaUiEnabled() = flagsForCurrentIde().isUserQuotaUiEnabled()

  /**
   * Resolves the provider on every call, with no memo, which keeps each flag read in step with the
   * extensions registered at that moment. The cost is one extension-area lookup per read, and two
   * reads in a row may come from different providers if registration changes between them. There
   * are three fallback exits: no application or area, no extension point, or an empty extension
   * list.
   */
  private fun flagsForCurrentIde(): StudioBotFlags {
    // The safe call on the next line treats a missing application as having no provider rather
    // than failing.
    val application = ApplicationManager.getApplication()
    // A null application and a null extension area both end here with the fallback object, before
    // any extension point is touched.
    val area = application?.extensionArea ?: return DefaultToDisabledStudioBotFlags
    // The extension point is first checked by its string name, so the typed lookup below runs only
    // for a point this area has registered.
    val eps = StudioBotFlags.EP_NAME.name
    if (area.hasExtensionPoint(eps)) {
      // The typed lookup uses the same EP_NAME as the name check above, so the two steps always
      // refer to the same extension point.
      val extensions = area.getExtensionPoint<StudioBotFlags>(StudioBotFlags.EP_NAME)
      // When several implementations are registered, only the first in extensionList is used and
      // the rest are ignored; an empty list falls back instead of throwing.
      return extensions.extensionList.firstOrNull() ?: DefaultToDisabledStudioBotFlags
    }
    // Reached when the application's area has no StudioBotFlags extension point registered at all.
    return DefaultToDisabledStudioBotFlags
  }

  /**
   * These delegations after the helper behave exactly like the ones above it; their position in
   * the object has no effect.
   */
  override fun isContextAttachmentChangesEnabled() = flagsForCurrentIde().isContextAttachmentChangesEnabled()

  override fun isAgentEditorTabEnabled() = flagsForCurrentIde().isAgentEditorTabEnabled()

  override fun isAgentNestedEditorEnabled() = flagsForCurrentIde().isAgentNestedEditorEnabled()

  override fun isAgentV2TelemetryEnabled() = flagsForCurrentIde().isAgentV2TelemetryEnabled()

  override fun isTimelineInDebugMode() = flagsForCurrentIde().isTimelineInDebugMode()

  override fun isSymbolLinkificationEnabled() = flagsForCurrentIde().isSymbolLinkificationEnabled()

  override fun isRenderToolDiffViewerEnabled() = flagsForCurrentIde().isRenderToolDiffViewerEnabled()

  override fun isTaskProgressUiEnabled() = flagsForCurrentIde().isTaskProgressUiEnabled()

  override fun isGuidedPlanningProgressUiEnabled() = flagsForCurrentIde().isGuidedPlanningProgressUiEnabled()

  /**
   * True only when both flags are true, so the in-chat variant depends on the general task
   * progress UI flag. For example, a provider returning false for isTaskProgressUiEnabled and true
   * for isTaskProgressUiInChatEnabled gives false. Because && short-circuits, the second lookup
   * and flag read are skipped once the first is false. The two lookups are separate calls, so each
   * can resolve its own provider.
   */
  override fun isTaskProgressUiInChatEnabled() = flagsForCurrentIde().isTaskProgressUiEnabled() && flagsForCurrentIde().isTaskProgressUiInChatEnabled()

  override fun isShowMappedCallsEnabled() = flagsForCurrentIde().isShowMappedCallsEnabled()

  /**
   * Like every other override here, it reports whatever the first registered provider returns, or
   * the fallback's answer when no provider is found.
   */
  override fun isAgyHarnessEnabled() = flagsForCurrentIde().isAgyHarnessEnabled()
}
