/*
 * Connects read-file-outline tool steps to the timeline UI. canRender accepts only
 * ReadFileOutlinePayload steps, and createPresenter builds a ReadFileOutlinePayloadPresenterImpl
 * from the project and the step's state flow.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadFileOutlinePayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class ReadFileOutlineToolPayloadRenderer :
  ToolPayloadRenderer<ReadFileOutlinePayload, ReadFileOutlineToolPayloadPresenter> {
  /**
   * This is a plain type check, so it is false for any payload that is not a
   * ReadFileOutlinePayload.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is ReadFileOutlinePayload

  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: ReadFileOutlinePayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ReadFileOutlineToolPayloadPresenter {
    // The presenter gets the live step flow, not just this payload, so it can see later updates to
    // the same step.
    return ReadFileOutlinePayloadPresenterImpl(
      project = project,
      stepFlow = stepFlow,
    )
  }
}
