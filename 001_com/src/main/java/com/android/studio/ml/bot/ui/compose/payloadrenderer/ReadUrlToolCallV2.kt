/*
 * Renders read-URL tool calls. It accepts payloads that carry read-URL arguments and builds a
 * presenter for each such step.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadUrlArgs
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ReadUrlToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class ReadUrlToolCallV2 :
    ToolPayloadRenderer<SimplePayloadWithPermissions<ReadUrlArgs>, ReadUrlToolPayloadPresenter> {
    override fun canRender(payload: ToolCallPayload<*>): Boolean {
        // Checks the args as well as the wrapper, because the payload's type argument is erased at
        // runtime.
        return payload is SimplePayloadWithPermissions<*> && payload.args is ReadUrlArgs
    }

    override fun createPresenter(
        project: Project,
        stepId: String,
        stepFlow: StateFlow<ToolCallStep>,
        payload: SimplePayloadWithPermissions<ReadUrlArgs>,
        userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
        permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
    ): ReadUrlToolPayloadPresenter {
        // Only the project and step flow are passed on, so the presenter builds its state from
        // step updates alone and never sees user requests or permission state.
        return ReadUrlPayloadPresenterImpl(project, stepFlow)
    }
}
