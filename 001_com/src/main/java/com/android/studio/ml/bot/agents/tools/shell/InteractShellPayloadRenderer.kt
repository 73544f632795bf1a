/*
 * Connects interactive-shell tool payloads to the tool payload UI. canRender accepts only
 * InteractShellPayload instances, and createPresenter builds an InteractShellPayloadPresenterImpl
 * from the step flow alone. The project, step id, initial payload, user-request flow and
 * permission-approval flow are accepted but not passed on. The deprecated controller and Render
 * entry points simply defer to the ToolPayloadRenderer defaults.
 */
package com.android.studio.ml.bot.agents.tools.shell

import androidx.compose.runtime.Composable
import com.google.aiplugin.agents.tools.shell.InteractShellPayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Renderer for [InteractShellPayload] backed by [InteractShellPayloadPresenterImpl].
 */
class InteractShellPayloadRenderer :
  ToolPayloadRenderer<InteractShellPayload, PayloadController> {
  /**
   * Passes every argument unchanged to the interface default, so this renderer adds no controller
   * behaviour of its own.
   */
  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: InteractShellPayload,
  ): PayloadController? = super.createController(project, stepId, step, payload)

  /**
   * Matches by runtime type, so subclasses of InteractShellPayload also qualify and every other
   * ToolCallPayload returns false.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is InteractShellPayload

  /**
   * Only stepFlow is handed on, so the presenter sees later step updates, while the payload
   * argument is a one-time snapshot that goes unused.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: InteractShellPayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter = InteractShellPayloadPresenterImpl(stepFlow)

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(payload: InteractShellPayload, controller: PayloadController) {
    // Draws nothing specific to interactive shells; whatever the interface default renders is used
    // as is.
    super.Render(payload, controller)
  }
}
