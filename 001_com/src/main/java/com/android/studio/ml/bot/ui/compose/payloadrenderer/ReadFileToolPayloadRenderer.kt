/*
 * Connects read-file tool steps to the timeline UI. canRender accepts only ReadFilePayload steps,
 * and createPresenter passes the project and step flow to ReadFilePayloadPresenterImpl, which maps
 * each step update to UI state.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadFilePayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ReadFileToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** UI renderer for [ReadFilePayload]. */
class ReadFileToolPayloadRenderer :
  ToolPayloadRenderer<ReadFilePayload, ReadFileToolPayloadPresenter> {
  /**
   * This is false for any payload that is not a ReadFilePayload.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    return payload is ReadFilePayload
  }

  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: ReadFilePayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter {
    // Each call makes a new presenter whose coroutine scope starts collecting stepFlow at once.
    // That collection stops only when onHidden is called on the presenter.
    return ReadFilePayloadPresenterImpl(project, stepFlow)
  }
}
