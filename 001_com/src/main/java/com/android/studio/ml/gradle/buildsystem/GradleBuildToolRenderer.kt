/*
 * Renders agent tool-call payloads that hold build output by accepting only BuildOutputState
 * payloads and drawing them with BuildToolCall. The host calls canRender first, then
 * createController, which returns a new GradleBuildToolController built with no arguments, then
 * the overriding Render, which narrows the controller and passes it to the typed Render.
 */
package com.android.studio.ml.gradle.buildsystem

import androidx.compose.runtime.Composable
import com.android.studio.ml.ui.buildsystem.BuildOutputState
import com.android.studio.ml.ui.buildsystem.BuildToolCall
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project

class GradleBuildToolRenderer : ToolPayloadRenderer<ToolCallPayload<*>, PayloadController> {

  /**
   * Only BuildOutputState payloads pass here, and the unchecked casts in both Render methods
   * depend on this check.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is BuildOutputState

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: ToolCallPayload<*>,
  ): GradleBuildToolController {
    return GradleBuildToolController()
  }

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  fun Render(payload: ToolCallPayload<*>, controller: GradleBuildToolController) {
    BuildToolCall(payload as BuildOutputState)
  }

  @Composable
  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  override fun Render(payload: ToolCallPayload<*>, controller: PayloadController){
    // If the controller did not come from createController, this cast throws a ClassCastException.
    Render(payload, controller as GradleBuildToolController)
  }
}
