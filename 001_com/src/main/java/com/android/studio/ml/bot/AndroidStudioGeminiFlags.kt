/*
 * Answers every StudioBotFlags query for the IDE, in one of three ways: from a StudioFlags entry,
 * from a fixed constant, or from the current Gemini user's account tier. The class holds no
 * fields, and each method evaluates its expression again on every call, so a changed flag or user
 * info value is seen by the next caller. Numeric flags are converted to the Long or Int that the
 * interface declares. Flag enums are translated case by case into the StudioBotFlags enums. Only
 * isQueryStateInTimelineEnabled takes an argument, and that argument can override its flag.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.GeminiUserInfo.Companion.isBusinessOrEnterprise
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.tools.idea.flags.StudioFlags

/**
 * With no constructor parameters or state, every instance gives the same answers, so a new one can
 * be created wherever a StudioBotFlags is needed.
 */
class AndroidStudioGeminiFlags : StudioBotFlags {
	/**
	 * Reads the user info currently held by GeminiUserInfoProvider at the moment of the call:
	 * business or enterprise users get true, and everyone else gets false. No flag is consulted,
	 * so the answer follows the account rather than the flag settings, and it can change within a
	 * session if the held value changes.
	 */
	override fun alwaysShareContext() =
		GeminiUserInfoProvider.current().userInfo.value.let {
			it.isBusinessOrEnterprise()
		}

	/**
	 * Unless a comment here says otherwise, each override below just returns the current value of
	 * its StudioFlags entry, unchanged.
	 */
	override fun isImportProjectEnabled() = StudioFlags.IMPORT_PROJECT_ENABLED.get()

	override fun isEditorActionContextEnabled() =
		StudioFlags.STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED.get()

	/**
	 * Converted with toLong and not range-checked here, so a zero or negative flag value reaches
	 * the caller as it is.
	 */
	override fun folderContextMaxIncludedFiles() =
		StudioFlags.STUDIOBOT_FOLDER_CONTEXT_MAX_INCLUDED_FILES.get().toLong()

	override fun isNpaOnboardingEnabled() = StudioFlags.STUDIOBOT_NPA_ONBOARDING_ENABLED.get()

	override fun isTestGenerationEnabled() = StudioFlags.STUDIOBOT_AGENTIC_TEST_GENERATION.get()

	override fun useRecentFilesContext() = StudioFlags.STUDIOBOT_RECENT_FILES_CONTEXT.get()

	override fun isAgentsMdGenerationEnabled() = StudioFlags.STUDIOBOT_AGENTS_MD_GENERATION.get()

	override fun isKbEnabled(): Boolean = StudioFlags.STUDIOBOT_KNOWLEDGE_BASE_RAG.get()

	override fun useBm25ForFindFilesTool(): Boolean =
		StudioFlags.STUDIOBOT_USE_BM25_FOR_FIND_FILES.get()

	override fun useBm25ForGrepTool(): Boolean = StudioFlags.STUDIOBOT_USE_BM25_FOR_GREP.get()

	override fun isCompilerErrorContextEnabled() =
		StudioFlags.STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED.get()

	override fun isProjectFactsContextEnabled() =
		StudioFlags.STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED.get()

	override fun isPromptLibraryEnabled() = StudioFlags.STUDIOBOT_PROMPT_LIBRARY_ENABLED.get()

	/**
	 * Constant true with no StudioFlags entry behind it, so flag settings cannot switch it off,
	 * unlike the neighbouring prompt-library methods.
	 */
	override fun usePromptLibraryBuiltInPrompts() = true

	override fun isPromptLibraryRulesEnabled() =
		StudioFlags.STUDIOBOT_PROMPT_LIBRARY_RULES_ENABLED.get()

	override fun isPromptLibraryChatLookupEnabled() =
		StudioFlags.STUDIOBOT_PROMPT_LIBRARY_CHAT_LOOKUP_ENABLED.get()

	override fun isMcpHostEnabled() = StudioFlags.STUDIOBOT_MCP_HOST_ENABLED.get()

	override fun isMcpSettingsEnabled() = StudioFlags.STUDIOBOT_MCP_SETTINGS_ENABLED.get()

	override fun isMcpRegistryEnabled() = StudioFlags.STUDIOBOT_MCP_REGISTRY_ENABLED.get()

	override fun isStudiobotMcpUiServersEnabled() =
		StudioFlags.STUDIOBOT_MCP_UI_SERVERS_ENABLED.get()

	override fun isAcpClientEnabled() = StudioFlags.STUDIOBOT_ACP_CLIENT_ENABLED.get()

	override fun isApplyChangesActionEnabled() =
		StudioFlags.STUDIOBOT_APPLY_CHANGES_ACTION_ENABLED.get()

	override fun isReplaceTextToolEnabled() = StudioFlags.STUDIOBOT_REPLACE_TEXT_TOOL_ENABLED.get()

	override fun isInteractiveShellToolEnabled() =
		StudioFlags.STUDIOBOT_INTERACTIVE_SHELL_TOOL_ENABLED.get()

	/**
	 * Converted with toInt. If the flag holds a Long outside the Int range, toInt keeps only its
	 * low 32 bits instead of clamping, so very large settings can come out negative.
	 */
	override fun maxToolOutputTokens() =
		StudioFlags.STUDIOBOT_MAX_TOOL_OUTPUT_TOKENS.get().toInt()

	override fun isCentralToolTokenCappingEnabled() =
		StudioFlags.STUDIOBOT_CENTRAL_TOOL_TOKEN_CAPPING_ENABLED.get()

	/**
	 * Passed on as an Int with no check here that it lies between 0 and 100.
	 */
	override fun toolOutputPrefixPercent(): Int =
		StudioFlags.STUDIOBOT_TOOL_OUTPUT_PREFIX_PERCENT.get().toInt()

	/**
	 * Always false here, whatever the flags say.
	 */
	override fun isAcceptChangesActionEnabled(): Boolean = false

	override fun isQueryCodeCompletionEnabled() =
		StudioFlags.STUDIOBOT_QUERY_CODE_COMPLETION_ENABLED.get()

	/**
	 * Each listed StudioFlags style maps to the StudioBotFlags style of the same name; for
	 * example, CARET_POPUP becomes CARET_POPUP. The else branch turns any value not listed into
	 * NONE, so an unmatched style means no hint rather than an error.
	 */
	override fun getCompletionGhostTextHintStyle(): StudioBotFlags.Companion.CompletionGhostTextHintStyle =
		when (StudioFlags.STUDIOBOT_COMPLETION_GHOST_TEXT_HINT_STYLE.get()) {
			StudioFlags.CompletionGhostTextHintStyle.NONE ->
				StudioBotFlags.Companion.CompletionGhostTextHintStyle.NONE
			StudioFlags.CompletionGhostTextHintStyle.NEXT_LINE ->
				StudioBotFlags.Companion.CompletionGhostTextHintStyle.NEXT_LINE
			StudioFlags.CompletionGhostTextHintStyle.CARET_POPUP ->
				StudioBotFlags.Companion.CompletionGhostTextHintStyle.CARET_POPUP
			StudioFlags.CompletionGhostTextHintStyle.BOTTOM_LEFT_OVERLAY ->
				StudioBotFlags.Companion.CompletionGhostTextHintStyle.BOTTOM_LEFT_OVERLAY
			StudioFlags.CompletionGhostTextHintStyle.SAME_LINE ->
				StudioBotFlags.Companion.CompletionGhostTextHintStyle.SAME_LINE
			else -> StudioBotFlags.Companion.CompletionGhostTextHintStyle.NONE
		}

	override fun isQueryCyclicExpandEnabled() =
		StudioFlags.STUDIOBOT_QUERY_CYCLIC_EXPAND.get()

	override fun isTaskProgressUiEnabled() =
		StudioFlags.STUDIOBOT_TASK_PROGRESS_UI_ENABLED.get()

	override fun isGuidedPlanningProgressUiEnabled() =
		StudioFlags.STUDIOBOT_GUIDED_PLANNING_PROGRESS_UI_ENABLED.get()

	override fun isTaskProgressUiInChatEnabled() =
		StudioFlags.STUDIOBOT_TASK_PROGRESS_UI_IN_CHAT_ENABLED.get()

	override fun isCodeSearchPaginationEnabled(): Boolean =
		StudioFlags.STUDIOBOT_CODE_SEARCH_PAGINATION_ENABLED.get()

	override fun isSuggestionSmartGroupingEnabled(): Boolean =
		StudioFlags.STUDIOBOT_SUGGESTION_SMART_GROUPING_ENABLED.get()

	override fun isFixWithGeminiEditorActionEnabled() =
		StudioFlags.FIX_WITH_AI_EDITOR_ACTION.get()

	override fun areBuildConfigFilesInAskGeminiContextIncluded() =
		StudioFlags.STUDIOBOT_ASK_GEMINI_INCLUDE_BUILD_FILES_IN_CONTEXT.get()

	/**
	 * Used as an expression with no else branch, so this when must cover every DasherSupportMode
	 * value; adding a new value to that enum requires a branch here before the code compiles. The
	 * mapping is one to one, for example AUTO becomes Auto.
	 */
	override fun supportGiasDasherAccounts() =
		when (StudioFlags.STUDIOBOT_SUPPORT_GIAS_DASHER_ACCOUNTS.get()) {
			StudioFlags.DasherSupportMode.NEVER ->
				StudioBotFlags.Companion.DasherAccountSupportMode.Never
			StudioFlags.DasherSupportMode.AUTO ->
				StudioBotFlags.Companion.DasherAccountSupportMode.Auto
			StudioFlags.DasherSupportMode.ALWAYS ->
				StudioBotFlags.Companion.DasherAccountSupportMode.Always
		}

	override fun isShowShimmeringPlaceholder() =
		StudioFlags.STUDIOBOT_SHIMMER_PLACEHOLDER.get()

	/**
	 * Fixed to false and not tied to any flag.
	 */
	override fun isSlashCommandEnabled() = false

	override fun isNewProjectAgentEnabled() = StudioFlags.GEMINI_NEW_PROJECT_AGENT.get()

	override fun isWebSearchToolEnabled() =
		StudioFlags.GEMINI_WEB_SEARCH_TOOL_ENABLED.get()

	override fun verifyUserTierInAidaRpcs() =
		StudioFlags.GEMINI_VERIFY_USER_TIER_IN_ALL_AIDA_RPCS.get()

	override fun isNextPredictionLiteEnabled() =
		StudioFlags.GEMINI_NEXT_PREDICTION_LITE.get()

	override fun isNextPredictionDebugSettingsEnabled() =
		StudioFlags.GEMINI_NEXT_PREDICTION_DEBUG_SETTINGS.get()

	override fun isChangeReviewAgentEnabled() =
		StudioFlags.EDITOR_ENABLE_CHANGE_REVIEW_AGENT.get()

	override fun isChangeReviewWalkthroughEnabled() =
		StudioFlags.EDITOR_ENABLE_CHANGE_REVIEW_WALKTHROUGH.get()

	override fun isMergeConflictsActionEnabled() =
		StudioFlags.VCS_MERGE_CONFLICTS_ACTION.get()

	/**
	 * In agent mode this returns true without reading the flag. Outside agent mode the
	 * status-banner flag decides, so isAgentMode=false with that flag off returns false.
	 */
	override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean) =
		if (isAgentMode) true else StudioFlags.STUDIOBOT_CHAT_QUERY_STATUS_BANNER_ENABLED.get()

	override fun isNewProjectAgentUiPlanEnabled(): Boolean =
		StudioFlags.GEMINI_NEW_PROJECT_AGENT_WITH_PLANNER_UI.get()

	/**
	 * Uses the same tier test as alwaysShareContext, so both methods give the same answer for the
	 * same user info value. They read that value separately, though, so calls made at different
	 * moments can differ if the value changes in between.
	 */
	override fun deleteResponseAfterStop(): Boolean =
		GeminiUserInfoProvider.current().userInfo.value.let {
			it.isBusinessOrEnterprise()
		}

	override fun isEditChatRequestButtonEnabled(): Boolean =
		StudioFlags.STUDIOBOT_EDIT_CHAT_REQUEST_BUTTON_ENABLED.get()

	override fun isDeleteChatRequestButtonEnabled(): Boolean =
		StudioFlags.STUDIOBOT_DELETE_CHAT_REQUEST_BUTTON_ENABLED.get()

	override fun isRegenerateChatRequestButtonEnabled(): Boolean =
		StudioFlags.STUDIOBOT_REGENERATE_CHAT_REQUEST_BUTTON_ENABLED.get()

	override fun isPersonalizedGreetingDisabled(): Boolean =
		StudioFlags.STUDIOBOT_PERSONALIZED_GREETING_DISABLED.get()

	/**
	 * This method and the fixed-false methods down to isTipsCardEnabled ignore StudioFlags
	 * entirely; enabling any of them means changing code here.
	 */
	override fun isGCAModelPickerEnabled(): Boolean = false

	override fun isLocalGemmaEnabled(): Boolean = StudioFlags.LOCAL_GEMMA_ENABLED.get()

	override fun isModelManagerEnabled(): Boolean = StudioFlags.MODEL_MANAGER_ENABLED.get()

	override fun isTerminalSelectionEnabled(): Boolean = false

	override fun isChatCheckpointEnabled(): Boolean = false

	override fun isTipsCardEnabled(): Boolean {
		return false
	}

	override fun isMessageQueueEnabled(): Boolean = StudioFlags.GEMINI_MESSAGE_QUEUE_ENABLED.get()

	override fun isAskUserToolEnabled(): Boolean =
		StudioFlags.STUDIOBOT_ASK_USER_TOOL_ENABLED.get()

	override fun isAskUserInQueryBoxEnabled(): Boolean =
		StudioFlags.STUDIOBOT_ASK_USER_IN_QUERY_BOX.get()

	override fun isPermissionRequestInQueryBoxEnabled(): Boolean =
		StudioFlags.STUDIOBOT_PERMISSION_REQUEST_IN_QUERY_BOX.get()

	override fun isToolTimeoutMonitorEnabled(): Boolean =
		StudioFlags.STUDIOBOT_TOOL_TIMEOUT_MONITOR_ENABLED.get()

	override fun isAgentPermissionModesEnabled(): Boolean =
		StudioFlags.STUDIOBOT_AGENT_PERMISSION_MODES_ENABLED.get()

	override fun isSubAgentToolsEnabled(): Boolean =
		StudioFlags.STUDIOBOT_NEW_SUB_AGENT_MODE_ENABLED.get()

	override fun useLucindexForRag(): Boolean = StudioFlags.STUDIOBOT_RAG_USE_LUCINDEX.get()

	override fun isG1IntegrationEnabled(): Boolean = StudioFlags.STUDIOBOT_IS_G1_INTEGRATION_ENABLED.get()

	override fun isRenderToolRollbackEnabled(): Boolean =
		StudioFlags.STUDIOBOT_RENDER_TOOL_ROLLBACK_ENABLED.get()

	// An explicit studiobot.eval property wins; otherwise the presence of eval.id marks an evaluation run.
	override fun isEvaluation(): Boolean =
		System.getProperty("studiobot.eval")?.toBoolean() ?: (System.getProperty("eval.id") != null)

	/**
	 * The skills methods each read their own flag, and none of them checks this one.
	 * isSkillsV2Enabled or the management UX can therefore report true while this base flag is
	 * off, and callers must combine them if they need both.
	 */
	override fun isSkillsEnabled(): Boolean = StudioFlags.STUDIOBOT_IS_SKILLS_ENABLED.get()

	override fun isSkillsV2Enabled(): Boolean = StudioFlags.STUDIOBOT_IS_SKILLS_V2_ENABLED.get()

	override fun isSkillsManagementUxEnabled(): Boolean =
		StudioFlags.STUDIOBOT_IS_SKILLS_MANAGEMENT_UX_ENABLED.get()

	override fun isSkillsAgentToolsEnabled(): Boolean =
		StudioFlags.STUDIOBOT_IS_SKILLS_AGENT_TOOLS_ENABLED.get()

	override fun isCustomSkillCatalogsEnabled(): Boolean =
		StudioFlags.STUDIOBOT_IS_CUSTOM_SKILL_CATALOGS_ENABLED.get()

	override fun isQuickEditEnabled(): Boolean =
		StudioFlags.STUDIOBOT_IS_QUICK_EDIT_ENABLED.get()

	/**
	 * Exhaustive without an else branch, like supportGiasDasherAccounts, so a new StudioFlags plan
	 * mode breaks compilation here until it is mapped.
	 */
	override fun studioBotPlanMode(): StudioBotFlags.StudioBotPlanMode =
		when (StudioFlags.STUDIOBOT_PLAN_MODE.get()) {
			StudioFlags.StudioBotPlanMode.NONE -> StudioBotFlags.StudioBotPlanMode.NONE
			StudioFlags.StudioBotPlanMode.GUIDED_MODE -> StudioBotFlags.StudioBotPlanMode.GUIDED_MODE
		}

	override fun isAskForMoreDetailEnabled(): Boolean =
		StudioFlags.STUDIOBOT_ASK_FOR_MORE_DETAIL_ENABLED.get()

	override fun isThinkingLevelsEnabled(): Boolean =
		StudioFlags.STUDIOBOT_THINKING_LEVEL_PICKER_ENABLED.get()

	/**
	 * Returned without conversion, unlike maxToolOutputTokens, because the flag already yields the
	 * Int that the interface declares. No lower bound is applied, so zero passes through as it is.
	 */
	override fun maxAgentLlmCalls(): Int = StudioFlags.STUDIOBOT_MAX_AGENT_LLM_CALLS.get()

	override fun isAiCodeBackendEnabled(): Boolean =
		StudioFlags.STUDIOBOT_AI_CODE_ENABLED.get()

	override fun isUserQuotaUiEnabled(): Boolean = StudioFlags.STUDIOBOT_USER_QUOTA_UI_ENABLED.get()

	override fun isContextAttachmentChangesEnabled(): Boolean =
		StudioFlags.STUDIOBOT_CONTEXT_ATTACHMENT_CHANGES_ENABLED.get()

	override fun isAgentEditorTabEnabled(): Boolean = StudioFlags.STUDIOBOT_AGENT_EDITOR_TAB_ENABLED.get()

	override fun isAgentNestedEditorEnabled(): Boolean =
		StudioFlags.STUDIOBOT_AGENT_NESTED_EDITOR_ENABLED.get()

	override fun isAgentV2TelemetryEnabled(): Boolean =
		StudioFlags.STUDIOBOT_AGENT_V2_TELEMETRY_ENABLED.get()

	override fun isTimelineInDebugMode(): Boolean =
		StudioFlags.STUDIOBOT_TIMELINE_DEBUG_MODE.get()

	override fun isSymbolLinkificationEnabled(): Boolean =
		StudioFlags.STUDIOBOT_SYMBOL_LINKIFICATION_ENABLED.get()

	override fun isRenderToolDiffViewerEnabled(): Boolean =
		StudioFlags.RENDER_TOOL_DIFF_VIEWER.get()

	override fun isShowMappedCallsEnabled(): Boolean =
		StudioFlags.STUDIOBOT_SHOW_MAPPED_CALLS.get()

	/**
	 * Like every flag-backed method here, this is read on each call rather than cached, so
	 * toggling the flag at runtime takes effect the next time it is queried.
	 */
	override fun isAgyHarnessEnabled(): Boolean =
		StudioFlags.STUDIOBOT_AGY_HARNESS.get()

	override fun isImageRefEnabled(): Boolean =
		StudioFlags.STUDIOBOT_IMAGE_REF_ENABLED.get()
}
