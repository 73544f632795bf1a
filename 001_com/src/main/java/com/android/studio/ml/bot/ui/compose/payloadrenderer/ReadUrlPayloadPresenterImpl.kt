/*
 * Turns each update of a tool-call step into display state for a URL-reading tool card. Steps from
 * the given flow are converted on a background scope, and the latest result is held in a state
 * flow that starts as null. Calling onHidden cancels that scope, and the state stops updating
 * after that.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadUrlArgs
import com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.controller.MarkdownProcessorService
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.MarkdownUiState
import com.google.studiobot.ui.api.ReadUrlToolPayloadPresenter
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/** Presenter implementation responsible for providing the UI state Flow to the ReadUrl tool. */
class ReadUrlPayloadPresenterImpl(
    private val project: Project,
    stepFlow: StateFlow<ToolCallStep>,
) : ReadUrlToolPayloadPresenter {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, which lives until
     * onHidden.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * mapLatest drops an unfinished conversion when a newer step arrives, and Eagerly starts
     * collecting at once, before any subscriber.
     */
    override val uiState: StateFlow<CustomToolUiState?> =
        stepFlow
            .mapLatest { toCustomUiState(it) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override fun onHidden() {
        coroutineScope.cancel()
    }

    private fun toCustomUiState(step: ToolCallStep): CustomToolUiState.ReadUrl? {
        // Returns null, so no card state is produced, when the payload is not a read-URL payload.
        val payload = step.payload as? SimplePayloadWithPermissions<ReadUrlArgs> ?: return null

        // A step is only marked as an error once it has reached a final status, so a running step
        // never shows as failed.
        val isError = step.status.isFinalState && step.response.executionStatus.isError
        val message = step.response.message
        val title =
            if (isError) {
                // A null or empty response message falls back to the fixed failure text.
                message?.takeIf { it.isNotEmpty() } ?: "Failed to read URL"
            } else {
                when (step.status) {
                    StepStatus.DONE -> payload.completedDisplayText
                    else -> payload.runningDisplayText
                }
            }
        val resultMarkdown =
            if (step.status == StepStatus.DONE && !isError && message != null) {
                MarkdownProcessorService.getInstance(project).parse(message).let {
                    MarkdownUiState(message, it.blocks)
                }
            } else {
                null
            }
        return CustomToolUiState.ReadUrl(
            title = title,
            status = step.status,
            isError = isError,
            url = payload.args.url,
            resultMarkdown = resultMarkdown,
        )
    }
}
