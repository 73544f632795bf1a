package com.android.studio.ml

import com.google.studiobot.datamodel.data.MimeType

/** Events related to a the prompt library. */
sealed interface PromptLibraryEvent {

  /** A prompt library event for when the prompt library changes. */
  data class PromptLibraryUpdate(
    /** Total number of prompts in the library (disabled + enabled) */
    val totalPromptsInLibrary: Int,
    /** Total number of IDE prompts in the library */
    val totalIdePromptsInLibrary: Int,
    /** Total number of project prompts in the library */
    val totalProjectPromptsInLibrary: Int,
    /** Total number of enabled IDE Chat prompts in the library */
    val enabledIdeChatPrompts: Int,
    /** Total number of enabled project Chat prompts in the library */
    val enabledProjectChatPrompts: Int,
    /** Total number of enabled IDE Transform prompts in the library */
    val enabledIdeTransformPrompts: Int,
    /** Total number of enabled project Transform prompts in the library */
    val enabledProjectTransformPrompts: Int,
    /** Total number of project Rules prompts in the library */
    val projectRulesPrompts: Int,
    /** Total number of IDE Rules prompts in the library */
    val ideRulesPrompts: Int,
    /** Total number of built-in prompts overridden by the user in the library. */
    val builtinPromptsOverrides: Int,
  ) : PromptLibraryEvent

  /** A prompt library event for when a prompt is invoked. */
  data class PromptLibraryInvoke(
    val language: MimeType?,
    val variableCount: Int
  ) : PromptLibraryEvent

}
