/*
 * Connects run-shell-command tool payloads to the tool payload UI. canRender accepts only
 * RunShellCommandPayload instances, and createPresenter builds a
 * RunShellCommandPayloadPresenterImpl from the project and the step flow. The step id, initial
 * payload, user-request flow and permission-approval flow go unused. The deprecated controller and
 * Render entry points simply defer to the ToolPayloadRenderer defaults.
 */
package com.android.studio.ml.bot.agents.tools.shell

import androidx.compose.runtime.Composable
import com.google.aiplugin.agents.tools.shell.RunShellCommandPayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Renderer for [RunShellCommandPayload] backed by [RunShellCommandPayloadPresenterImpl].
 */
class RunShellCommandPayloadRenderer : ToolPayloadRenderer<RunShellCommandPayload, PayloadController> {
  /**
   * Passes every argument unchanged to the interface default, so this renderer adds no controller
   * behaviour of its own.
   */
  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: RunShellCommandPayload,
  ): PayloadController? = super.createController(project, stepId, step, payload)

  /**
   * Matches by runtime type, so subclasses of RunShellCommandPayload also qualify and every other
   * ToolCallPayload returns false.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is RunShellCommandPayload

  /**
   * The project is passed on so the presenter can resolve empty or "(root)" directories and own
   * its fallback terminal. The caller should call onHidden to release that terminal.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: RunShellCommandPayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): RunShellCommandToolPayloadPresenter = RunShellCommandPayloadPresenterImpl(project, stepFlow)

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(payload: RunShellCommandPayload, controller: PayloadController) {
    // Draws nothing specific to shell commands; whatever the interface default renders is used as
    // is.
    super.Render(payload, controller)
  }
}
