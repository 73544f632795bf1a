/*
 * Matches analyze-tool payloads and builds a presenter for them. canRender accepts only
 * AnalyzePayload. createPresenter hands the presenter just the step flow and ignores the project,
 * step id, payload, user-request and permission flows. The presenter reads the payload from each
 * step itself.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.analyze.AnalyzePayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.AnalyzeFileToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class AnalyzeFileToolPayloadRenderer :
  ToolPayloadRenderer<AnalyzePayload, AnalyzeFileToolPayloadPresenter> {
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    return payload is AnalyzePayload
  }

  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: AnalyzePayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter {
    // Each call creates a new presenter with its own coroutine scope, which keeps running until
    // onHidden is called.
    return AnalyzeFilePayloadPresenterImpl(stepFlow)
  }
}
