/*
 * Makes search tool payloads renderable. canRender accepts only SearchToolCallPayload instances,
 * and createPresenter builds a SearchPayloadPresenterImpl that derives its state from the step
 * flow.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class SearchToolPayloadRenderer :
    ToolPayloadRenderer<SearchToolCallPayload<*>, SearchResultsToolPayloadPresenter> {
  override fun canRender(payload: ToolCallPayload<*>): Boolean =
      payload is SearchToolCallPayload<*>

  override fun createPresenter(
      project: Project,
      stepId: String,
      stepFlow: StateFlow<ToolCallStep>,
      payload: SearchToolCallPayload<*>,
      userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
      permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): SearchResultsToolPayloadPresenter {
    // Only the project and step flow are passed on. The presenter reads the payload from each step
    // rather than from this argument, so it tracks later payload changes. The request and approval
    // flows are unused.
    return SearchPayloadPresenterImpl(project, stepFlow)
  }
}
