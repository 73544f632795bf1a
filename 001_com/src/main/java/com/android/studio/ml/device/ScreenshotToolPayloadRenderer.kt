/*
 * Renders the timeline row for a screenshot tool call. canRender claims payloads by type, and
 * createController wraps the project, step and payload in a controller. Render reads the step from
 * that controller and picks a row from its status and response. Failed final steps show an error
 * title, and in-progress steps show the running text. A DONE step shows the completed text plus a
 * View link or an error icon, and any other status shows the completed text alone.
 */
package com.android.studio.ml.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.aiplugin.agents.toIcon
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Renders screenshot tool execution results.
 * <p>
 * This renderer displays the status of screenshot capture operations:
 * <ul>
 *   <li><b>In Progress:</b> Shows the payload's running display text</li>
 *   <li><b>Completed:</b> Shows the payload's completed display text and a link to view the screenshot</li>
 *   <li><b>Error:</b> Shows error message if screenshot fails</li>
 * </ul>
 */
class ScreenshotToolPayloadRenderer :
    ToolPayloadRenderer<ScreenshotToolPayload, ScreenshotPayloadController> {

    /**
     * Only ScreenshotToolPayload instances are claimed, which matches the payload type that
     * createController and Render are declared with.
     */
    override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is ScreenshotToolPayload

    override fun createController(
        project: Project,
        stepId: String,
        step: ToolCallStep,
        payload: ScreenshotToolPayload
    ): ScreenshotPayloadController {
        // The stepId argument is not passed on, and Render later gets the step back from the
        // controller.
        return ScreenshotPayloadControllerImpl(project, step, payload)
    }

    @Composable
    internal fun ScreenshotDoneToolCall(
        payload: ScreenshotToolPayload,
        controller: ScreenshotPayloadController,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SingleLineToolCall(Modifier) {
                ToolIconAndTitle(
                    payload.icon.toIcon().icon,
                    payload.completedDisplayText,
                    true,
                    Modifier.weight(1f, fill = false),
                    true,
                )

                // A DONE step with a null screenshot gets an error icon where the View link would
                // be, so openScreenshot is only reachable when an image is present.
                val image = payload.screenshot
                if (image == null) {
                    Icon(AllIconsKeys.General.Error, contentDescription = "Error")
                } else {
                    // DisableSelection keeps the link text out of any text selection around the
                    // row.
                    DisableSelection {
                        Link(
                            text = "View",
                            onClick = { controller.openScreenshot() },
                            textStyle = JewelTheme.typography.medium,
                        )
                    }
                }
            }
        }
    }

    /**
     * The plain row for every case except DONE without an error response, showing the payload icon
     * and the given title with nothing trailing.
     */
    @Composable
    private fun ScreenshotSingleLineToolCall(
        payload: ScreenshotToolPayload,
        title: String,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SingleLineToolCall(Modifier) {
                ToolIconAndTitle(
                    payload.icon.toIcon().icon,
                    title,
                    true,
                    Modifier.weight(1f, fill = false),
                    true,
                )
            }
        }
    }

    @Composable
    override fun Render(
        payload: ScreenshotToolPayload,
        controller: ScreenshotPayloadController,
    ) {
        val step = controller.step

        // This check runs before the status switch, so a final step whose response is an error
        // shows the failure title even when its status is DONE.
        if (step.status.isFinalState && step.response.executionStatus.isError) {
            // ifEmpty covers an empty message and the elvis covers null. For example, "" and null
            // both become "Failed to take screenshot", while a non-empty message is shown
            // unchanged.
            val title = step.response.message?.ifEmpty { "Failed to take screenshot" }
                ?: "Failed to take screenshot"
            ScreenshotSingleLineToolCall(payload, title)
        } else {
            when (step.status) {
                StepStatus.PREPARING,
                StepStatus.RUNNING,
                StepStatus.WAITING_FOR_USER -> {
                    ScreenshotSingleLineToolCall(payload, payload.runningDisplayText)
                }

                StepStatus.DONE -> {
                    ScreenshotDoneToolCall(payload, controller)
                }

                else -> {
                    // Statuses not listed above reuse the completed text but get neither the View
                    // link nor the error icon.
                    ScreenshotSingleLineToolCall(payload, payload.completedDisplayText)
                }
            }
        }
    }
}
