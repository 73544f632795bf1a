/*
 * Turns each update of a search tool-call step into a search-results UI state and lets the user
 * open a result in the editor. The presenter maps the incoming step flow into uiState on its own
 * scope, seeded with the step's current value so a state exists before any new emission. Steps
 * whose payload is not a search payload map to null. After onHidden cancels the scope, uiState no
 * longer updates.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.aiplugin.agents.toIcon
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.controller.actions.NavigateToTargetAction
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Presenter impl for search results. */
internal class SearchPayloadPresenterImpl(
    private val project: Project,
    stepFlow: StateFlow<ToolCallStep>,
) : SearchResultsToolPayloadPresenter {
  /**
   * SupervisorJob keeps one failing child from cancelling the scope; the scope is cancelled only
   * by onHidden.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Eagerly starts collecting at construction instead of waiting for a subscriber, and the initial
   * value is computed synchronously from stepFlow.value.
   */
  override val uiState: StateFlow<CustomToolUiState?> =
      stepFlow
          .map { step -> step.toCustomUiState() }
          .stateIn(
              coroutineScope,
              SharingStarted.Eagerly,
              stepFlow.value.toCustomUiState(),
          )

  override fun openResult(result: CustomToolUiState.SearchResult) {
    NavigateToTargetAction.navigate(project, result.absoluteFilePath, result.line)
  }

  override fun onHidden() {
    coroutineScope.cancel()
  }

  private fun ToolCallStep.toCustomUiState(): CustomToolUiState.SearchResults? {
    val payload = (this.payload as? SearchToolCallPayload<*>) ?: return null
    // Only a DONE step gets the completed text; every other status, failed final states included,
    // keeps the running text.
    val baseTitle = if (status == StepStatus.DONE) payload.completedDisplayText else payload.runningDisplayText
    // A step counts as an error only once it is final and its execution status is an error, so a
    // running step never shows as failed.
    val isError = status.isFinalState && response.executionStatus.isError
    // For example, an interrupted step gives "<base> - Cancelled", and another error with a null
    // or empty message gives "<base> - Failed to search".
    val title = when {
      !isError -> baseTitle
      response.executionStatus == ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED -> {
        "$baseTitle - Cancelled"
      }
      else -> "$baseTitle - ${response.message?.takeIf { it.isNotEmpty() } ?: "Failed to search"}"
    }
    // Paths are converted to platform separators, a missing icon falls back to the search action
    // icon, and argument keys are renamed through toDisplayName.
    return CustomToolUiState.SearchResults(
      title,
      status,
      isError,
      payload.icon?.toIcon()?.icon?.iconKey ?: AllIconsKeys.Actions.Search,
      payload.terms,
      payload.searchResults.map { result ->
        CustomToolUiState.SearchResult(
          FileUtil.toSystemDependentName(result.absoluteFilePath),
          FileUtil.toSystemDependentName(result.projectRelativeFilePath),
          result.line,
          result.preview,
          result.isDirectory,
          result.isExact,
          result.lineCount,
        )
      },
      payload.totalResultsCount,
      payload.hasExactMatches,
      payload.serializeArguments().mapKeys { (key, _) -> key.toDisplayName() },
    )
  }
}
