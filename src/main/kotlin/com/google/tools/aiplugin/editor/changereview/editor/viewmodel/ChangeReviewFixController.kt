/*
 * Keeps each review suggestion's fix choice and edited prompt, and sends the chosen suggestions
 * on. The fix states and prompts live in the shared ChangeReviewState. This controller only
 * exposes that state's flows and forwards edits to it, so every view built on the same state sees
 * the same values. Sending reads the ticks once, then runs a FixSuggestionAgent on the given
 * scope.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.tools.aiplugin.editor.changereview.agent.FixSuggestionAgent
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The review's fix suggestions: which are ticked, their edited prompts, and sending the ticked ones to the review conversation's agent. */
class ChangeReviewFixController(
  private val project: Project,
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
) {
  /**
   * This is the state's own flow, so ticks made through updateFixState show up here.
   */
  val suggestionFixStates: StateFlow<Map<String, FixState>> = state.suggestionFixStates

  val editedFixPrompts: StateFlow<Map<String, String>> = state.editedFixPrompts

  fun updateFixState(id: String, fixState: FixState) = state.updateFixState(id, fixState)

  fun setEditedFixPrompt(id: String, fixPrompt: String) = state.setEditedFixPrompt(id, fixPrompt)

  fun clearEditedFixPrompt(id: String) = state.clearEditedFixPrompt(id)

  /** Opens the file (and line) [navigationLocation] names. */
  fun navigateToFile(navigationLocation: String) {
    // The call is launched, so the caller returns at once and navigation runs on the scope.
    scope.launch { navigateToPath(project, navigationLocation) }
  }

  /** Sends the SELECTED suggestions, with their edited prompts, to the review conversation. */
  fun sendSelectedFixes(): Job {
    // The ticks are read before launching, so suggestions ticked after this call are not sent.
    // Suggestions keep their summary order. With no review data the list is empty, and the agent
    // still runs.
    val selected =
      state.changeReviewData.value?.summary?.suggestions.orEmpty().filter { suggestionFixStates.value[it.id] == FixState.SELECTED }
    return scope.launch { FixSuggestionAgent(project, state, metadata, selected).runAgent() }
  }
}
