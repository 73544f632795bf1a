/*
 * Declares every switch and setting that the chat and agent features read, each with a default
 * meaning off, zero or none, plus the extension point through which an IDE supplies the values.
 * Nothing here stores a value: an implementation answers each call, and any member it leaves alone
 * keeps its default.
 */
package com.android.studio.ml.bot

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * The plug-in's feature switches. Each IDE registers one implementation on [EP_NAME]; callers go
 * through [getInstance], which forwards to it. Every member has a default, so an implementation
 * overrides only what it decides.
 */
interface StudioBotFlags {
  /**
   * Every Boolean switch below defaults to false, so a feature stays off unless an implementation
   * returns true.
   */
  fun alwaysShareContext(): Boolean = false

  fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean = false

  /**
   * Defaults to 0 ms and is a separate member from isDebounceAfterFetchingEnabled; an
   * implementation that sets one decides the other on its own.
   */
  fun debounceAfterFetchingMs(): Long = 0L

  fun deleteResponseAfterStop(): Boolean = false

  /**
   * Defaults to 0 files, and is a Long, unlike the Int limits further down.
   */
  fun folderContextMaxIncludedFiles(): Long = 0L

  /**
   * Defaults to NONE of the companion's CompletionGhostTextHintStyle.
   */
  fun getCompletionGhostTextHintStyle(): Companion.CompletionGhostTextHintStyle = Companion.CompletionGhostTextHintStyle.NONE

  fun isAcceptChangesActionEnabled(): Boolean = false

  fun isAcpClientEnabled(): Boolean = false

  fun isAgentEditorTabEnabled(): Boolean = false

  fun isAgentNestedEditorEnabled(): Boolean = false

  fun isAgentPermissionModesEnabled(): Boolean = false

  fun isAgentV2TelemetryEnabled(): Boolean = false

  fun isAgentsMdGenerationEnabled(): Boolean = false

  fun isAgyHarnessEnabled(): Boolean = false

  fun isAiCodeBackendEnabled(): Boolean = false

  fun isApplyChangesActionEnabled(): Boolean = false

  fun isAskForMoreDetailEnabled(): Boolean = false

  fun isAskUserInQueryBoxEnabled(): Boolean = false

  fun isAskUserToolEnabled(): Boolean = false

  fun isCentralToolTokenCappingEnabled(): Boolean = false

  fun isChangeReviewAgentEnabled(): Boolean = false

  fun isChangeReviewWalkthroughEnabled(): Boolean = false

  fun isChatCheckpointEnabled(): Boolean = false

  fun isCodeSearchPaginationEnabled(): Boolean = false

  fun isCompilerErrorContextEnabled(): Boolean = false

  fun isContextAttachmentChangesEnabled(): Boolean = false

  fun isCustomSkillCatalogsEnabled(): Boolean = false

  fun isDebounceAfterFetchingEnabled(): Boolean = false

  fun isDeleteChatRequestButtonEnabled(): Boolean = false

  fun isEditChatRequestButtonEnabled(): Boolean = false

  fun isEditorActionContextEnabled(): Boolean = false

  fun isEvaluation(): Boolean = false

  fun isFixWithGeminiEditorActionEnabled(): Boolean = false

  fun isG1IntegrationEnabled(): Boolean = false

  fun isGCAModelPickerEnabled(): Boolean = false

  fun isGuidedModeEnabled(): Boolean = false

  fun isGuidedPlanningProgressUiEnabled(): Boolean = false

  fun isImageRefEnabled(): Boolean = false

  fun isImportProjectEnabled(): Boolean = false

  fun isInlineDiffEnabled(): Boolean = false

  fun isInteractiveShellToolEnabled(): Boolean = false

  fun isKbEnabled(): Boolean = false

  fun isLocalGemmaEnabled(): Boolean = false

  fun isMcpHostEnabled(): Boolean = false

  fun isMcpRegistryEnabled(): Boolean = false

  fun isMcpSettingsEnabled(): Boolean = false

  fun isMergeConflictsActionEnabled(): Boolean = false

  fun isMessageQueueEnabled(): Boolean = false

  fun isModelIdHintEnabled(): Boolean = false

  fun isModelManagerEnabled(): Boolean = false

  fun isNewProjectAgentEnabled(): Boolean = false

  fun isNewProjectAgentUiPlanEnabled(): Boolean = false

  fun isNextPredictionDebugSettingsEnabled(): Boolean = false

  fun isNextPredictionLiteEnabled(): Boolean = false

  fun isNpaOnboardingEnabled(): Boolean = false

  fun isPermissionRequestInQueryBoxEnabled(): Boolean = false

  /**
   * Its name is negative, so the shared false default reads as not disabled.
   */
  fun isPersonalizedGreetingDisabled(): Boolean = false

  fun isProjectFactsContextEnabled(): Boolean = false

  fun isPromptLibraryChatLookupEnabled(): Boolean = false

  fun isPromptLibraryEnabled(): Boolean = false

  fun isPromptLibraryRulesEnabled(): Boolean = false

  fun isQueryCodeCompletionEnabled(): Boolean = false

  fun isQueryCyclicExpandEnabled(): Boolean = false

  /**
   * The only switch that takes an argument; the default ignores isAgentMode and returns false in
   * both modes.
   */
  fun isQueryStateInTimelineEnabled(isAgentMode: Boolean): Boolean = false

  fun isQuickEditEnabled(): Boolean = false

  fun isRegenerateChatRequestButtonEnabled(): Boolean = false

  fun isRenderToolDiffViewerEnabled(): Boolean = false

  fun isRenderToolRollbackEnabled(): Boolean = false

  fun isReplaceTextToolEnabled(): Boolean = false

  fun isShowMappedCallsEnabled(): Boolean = false

  fun isShowShimmeringPlaceholder(): Boolean = false

  fun isSkillsAgentToolsEnabled(): Boolean = false

  fun isSkillsEnabled(): Boolean = false

  fun isSkillsManagementUxEnabled(): Boolean = false

  fun isSkillsV2Enabled(): Boolean = false

  fun isSlashCommandEnabled(): Boolean = false

  fun isStudiobotMcpUiServersEnabled(): Boolean = false

  fun isSubAgentToolsEnabled(): Boolean = false

  fun isSuggestionSmartGroupingEnabled(): Boolean = false

  fun isSymbolLinkificationEnabled(): Boolean = false

  fun isTaskProgressUiEnabled(): Boolean = false

  fun isTaskProgressUiInChatEnabled(): Boolean = false

  fun isTerminalSelectionEnabled(): Boolean = false

  fun isTestGenerationEnabled(): Boolean = false

  fun isThinkingLevelsEnabled(): Boolean = false

  fun isTimelineInDebugMode(): Boolean = false

  fun isTipsCardEnabled(): Boolean = false

  fun isToolTimeoutMonitorEnabled(): Boolean = false

  fun isUserQuotaUiEnabled(): Boolean = false

  fun isVerboseBackendTracingEnabled(): Boolean = false

  fun isWebSearchToolEnabled(): Boolean = false

  /**
   * Defaults to 0, like the other numeric settings below; the interface puts no range on these
   * values.
   */
  fun maxAgentLlmCalls(): Int = 0

  fun maxToolOutputTokens(): Int = 0

  /**
   * Defaults to NONE of StudioBotPlanMode, which is declared below in the interface itself.
   */
  fun studioBotPlanMode(): StudioBotPlanMode = StudioBotPlanMode.NONE

  /**
   * Defaults to Never of the companion's DasherAccountSupportMode.
   */
  fun supportGiasDasherAccounts(): Companion.DasherAccountSupportMode = Companion.DasherAccountSupportMode.Never

  /**
   * Defaults to 0, and the interface places no bound on it.
   */
  fun toolOutputPrefixPercent(): Int = 0

  fun useBm25ForFindFilesTool(): Boolean = false

  fun useBm25ForGrepTool(): Boolean = false

  fun useLucindexForRag(): Boolean = false

  fun usePromptLibraryBuiltInPrompts(): Boolean = false

  fun useRecentFilesContext(): Boolean = false

  fun verifyUserTierInAidaRpcs(): Boolean = false

  /**
   * The values of studioBotPlanMode.
   */
  enum class StudioBotPlanMode { NONE, GUIDED_MODE }

  companion object {
    /**
     * The extension point's id string, under which implementations are registered; the platform
     * collects them from plugin descriptors.
     */
    @JvmField val EP_NAME: ExtensionPointName<StudioBotFlags> = ExtensionPointName.create("com.android.sml.studioBotFlags")

    @JvmStatic fun getInstance(): StudioBotFlags = CurrentStudioBotFlags

    /**
     * The values of supportGiasDasherAccounts; because they are declared inside the companion,
     * their full name is StudioBotFlags.Companion.DasherAccountSupportMode.
     */
    enum class DasherAccountSupportMode { Never, Auto, Always }

    /**
     * The values of getCompletionGhostTextHintStyle, of which NONE is the default.
     */
    enum class CompletionGhostTextHintStyle { NONE, NEXT_LINE, CARET_POPUP, BOTTOM_LEFT_OVERLAY, SAME_LINE }
  }
}

/** The answers when no IDE registers its flags: every switch off. */
internal object DefaultToDisabledStudioBotFlags : StudioBotFlags
