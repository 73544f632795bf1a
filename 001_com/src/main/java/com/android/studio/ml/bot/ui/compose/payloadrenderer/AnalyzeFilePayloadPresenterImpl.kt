/*
 * Turns the analyze tool's stream of tool-call steps into a stream of UI states, each with a
 * title, status, error flag and file name. The mapping runs eagerly in a private background scope
 * and starts from the step's current value, so uiState has a value from the start. onHidden
 * cancels that scope, and uiState stops updating after that.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.analyze.AnalyzePayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.AnalyzeFileToolPayloadPresenter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Presenter for the `Analyze` tool presentation. */
internal class AnalyzeFilePayloadPresenterImpl(stepFlow: StateFlow<ToolCallStep>) :
  AnalyzeFileToolPayloadPresenter {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val uiState: StateFlow<CustomToolUiState?> =
    stepFlow
      .map { step: ToolCallStep -> step.toCustomUiState() }
      .stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        stepFlow.value.toCustomUiState(),
      )

  private fun ToolCallStep.toCustomUiState(): CustomToolUiState.AnalyzeFile? {
    // Any payload that is not an AnalyzePayload maps to null, so uiState then holds null.
    val payload = payload as? AnalyzePayload ?: return null
    // An error is shown only once the step is final and its response reports an error. A blank or
    // missing message falls back to the fixed failure text.
    val isError = status.isFinalState && response.executionStatus.isError
    val title =
      if (isError) response.message?.takeIf { it.isNotBlank() } ?: "Failed to analyze"
      else if (status == StepStatus.DONE) payload.completedDisplayText
      else payload.runningDisplayText
    // Keeps only the last path segment. For example, "/a/b/Main.kt" gives "Main.kt".
    val fileName = File(payload.args.absolutePath).name
    return CustomToolUiState.AnalyzeFile(title, status, isError, fileName)
  }

  override fun onHidden() {
    coroutineScope.cancel()
  }
}
