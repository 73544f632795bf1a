/*
 * Renders the input region of a trajectory timeline: a rounded frame whose content cross-fades
 * between the query box and a panel answering a pending agent request, chosen by the
 * UserInputAreaUiState variant. UserInputArea wraps each action in the matching TrajectoryEvent
 * and sends it through the single onEvent callback; the elicitation decline and auth cancel
 * handlers send their cancel event first and StopGeneration second. UserInputAreaContainer paints
 * the background and an overlay border, switching to the focus outline when asked. The only local
 * state is a focus flag fed back from the query box.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.AcpConfigOptionsUiState
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.tools.AskUserPanel
import com.google.studiobot.ui.tools.AuthMethodSelectorPanel
import com.google.studiobot.ui.tools.ElicitationFormPanel
import com.google.studiobot.ui.trajectory.PermissionApprovalPanel
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.ui.focusOutline

/**
 * Trajectory timeline user-input area.
 *
 * Shows the QueryBox, or in its place an [AskUserPanel], [ElicitationFormPanel],
 * [AuthMethodSelectorPanel] or [PermissionApprovalPanel] for a pending user request.
 */
@Composable
fun UserInputArea(
    queryBoxState: QueryBoxState,
    userInputAreaUiState: UserInputAreaUiState,
    modelPickerState: ModelPickerUiState,
    acpConfigOptionsState: AcpConfigOptionsUiState,
    permissionModeUiState: PermissionModeUiState,
    isGenerating: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester,
    onEvent: (TrajectoryEvent) -> Unit,
    changesDrawer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    isSubmitEnabled: Boolean = true,
) {
    // Kept across recompositions and written only by the query box's onFocusedChange callback
    // below; it feeds the container's isFocused flag.
    var isQueryBoxFocused by remember { mutableStateOf(false) }

    // The effect is keyed on the whole state object, so it restarts only when the state changes by
    // equality. Re-emitting an equal QueryBox state requests no focus again, while returning from
    // any panel to the query box does.
    LaunchedEffect(userInputAreaUiState) {
        if (userInputAreaUiState is UserInputAreaUiState.QueryBox) {
            focusRequester.requestFocus()
        }
    }

    // Panel variants count as focused even though no text field reports focus, so a pending
    // request is always outlined. IconSelector, and a query box without focus, get the plain
    // border.
    UserInputAreaContainer(
        isFocused =
            isQueryBoxFocused ||
                userInputAreaUiState is UserInputAreaUiState.AskUser ||
                userInputAreaUiState is UserInputAreaUiState.Elicitation ||
                userInputAreaUiState is UserInputAreaUiState.AuthMethodSelector ||
                userInputAreaUiState is UserInputAreaUiState.PermissionRequest,
        modifier = modifier,
    ) {
        // The new content fades in over 220 ms after a 90 ms delay, and the old content fades out
        // in 90 ms. The fade-in therefore starts as the fade-out ends, about 310 ms in total.
        // SizeTransform(clip = false) animates the height change between query box and panel
        // without clipping either during the resize.
        AnimatedContent(
            targetState = userInputAreaUiState,
            transitionSpec = {
                fadeIn(animationSpec = tween(220, delayMillis = 90), initialAlpha = 0f) togetherWith
                    fadeOut(animationSpec = tween(90), targetAlpha = 0f) using
                    SizeTransform(clip = false)
            },
            label = "QueryBoxReplacementTransition",
        ) { targetState ->
            when (targetState) {
                is UserInputAreaUiState.QueryBox -> {
                    // Callbacks wrap child events in their TrajectoryEvent wrappers, while
                    // permissionModeEvent gets onEvent unchanged because it already takes a
                    // TrajectoryEvent. Paste goes through queryBoxState.performPaste, which hands
                    // any resulting paste event back to onEvent. The same focusRequester is
                    // attached here that the LaunchedEffect above uses.
                    QueryBox(
                        state = queryBoxState,
                        focusRequester = focusRequester,
                        onSubmit =
                            if (isSubmitEnabled) {
                                { onEvent(TrajectoryEvent.SubmitQuery()) }
                            } else {
                                // A null handler, not an empty lambda, is passed when submit is
                                // disabled. onStop likewise gets a handler only while isGenerating
                                // is true. The IconSelector branch below renders nothing, leaving
                                // just the framed, empty box.
                                null
                            },
                        onStop = if (isGenerating) ({ onEvent(TrajectoryEvent.StopGeneration) }) else null,
                        onAttachClick = { onEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.Attach)) },
                        onPaste = {
                            queryBoxState.performPaste { pasteEvent ->
                                onEvent(TrajectoryEvent.QueryBox(pasteEvent))
                            }
                        },
                        modelPickerState = modelPickerState,
                        acpConfigOptionsState = acpConfigOptionsState,
                        modelPickerEvent = { onEvent(TrajectoryEvent.ModelPicker(it)) },
                        acpConfigEvent = { onEvent(TrajectoryEvent.AcpConfig(it)) },
                        completionPopupEvent = { onEvent(TrajectoryEvent.CompletionPopup(it)) },
                        queryBoxEvent = { onEvent(TrajectoryEvent.QueryBox(it)) },
                        onOpenImageAttachmentPreview = {
                            onEvent(TrajectoryEvent.OpenImageAttachmentPreview(it))
                        },
                        diffSummaryDrawer = changesDrawer,
                        permissionModeUiState = permissionModeUiState,
                        permissionModeEvent = onEvent,
                        onFocusedChange = { focused -> isQueryBoxFocused = focused },
                        modifier = Modifier.fillMaxWidth(),
                        controlsEnabled = enabled,
                    )
                }

                is UserInputAreaUiState.AskUser ->
                    AskUserPanel(
                        userRequest = targetState.userRequest,
                        onSubmit = { choices ->
                            onEvent(TrajectoryEvent.AskUserSubmitted(choices))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        isResponseHalted = false,
                        onStopGeneration = { onEvent(TrajectoryEvent.StopGeneration) },
                    )

                is UserInputAreaUiState.Elicitation ->
                    ElicitationFormPanel(
                        userRequest = targetState.userRequest,
                        onSubmit = { values ->
                            onEvent(TrajectoryEvent.ElicitationSubmitted(values))
                        },
                        onDecline = {
                            onEvent(TrajectoryEvent.ElicitationCancelled)
                            onEvent(TrajectoryEvent.StopGeneration)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        isResponseHalted = false,
                    )

                is UserInputAreaUiState.AuthMethodSelector ->
                    AuthMethodSelectorPanel(
                        userRequest = targetState.userRequest,
                        onMethodSelected = { methodId ->
                            onEvent(TrajectoryEvent.AuthMethodSelected(targetState.userRequest.agentId, methodId))
                        },
                        onCancel = {
                            onEvent(TrajectoryEvent.AuthMethodCancelled(targetState.userRequest.agentId))
                            onEvent(TrajectoryEvent.StopGeneration)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        isResponseHalted = false,
                    )

                is UserInputAreaUiState.PermissionRequest ->
                    PermissionApprovalPanel(
                        state = targetState.permissionsApprovalUiState,
                        onEvent = { onEvent(TrajectoryEvent.PermissionsApproval(it)) },
                        modifier = Modifier.fillMaxWidth(),
                        isResponseHalted = false,
                        onStopGeneration = { onEvent(TrajectoryEvent.StopGeneration) },
                    )

                is UserInputAreaUiState.IconSelector -> Unit
            }
        }
    }
}

/**
 * Frames the content with a background and an overlay border whose style depends only on
 * isFocused.
 */
@Composable
private fun UserInputAreaContainer(
    isFocused: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape is shared by the background and both border styles, so the fill and the stroke
    // line up at the 12 dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Chosen once per recomposition and applied to the overlay Box, so a focus change only swaps
    // this modifier and leaves the content's modifiers untouched.
    val focusBorderModifier =
        if (isFocused) {
            // Stroke.Alignment.Center places the stroke on the shape's edge, half inside and half
            // outside the rounded outline.
            Modifier.focusOutline(
                true,
                shape,
                Stroke.Alignment.Center,
            )
        } else {
            // The unfocused border takes its width and color from the StudioBotComposeUi timeline
            // theme values.
            Modifier.border(
                width = StudioBotComposeUi.Timeline.UserInputArea.borderWidth,
                color = StudioBotComposeUi.Timeline.UserInputArea.borderColor,
                shape = shape,
            )
        }

    // The caller's modifier comes first, so its size and padding apply before the test tag and the
    // shape-clipped background.
    Box(
        modifier =
            modifier
                .testTag("trajectory.timeline.content.userInputArea.root")
                .background(StudioBotComposeUi.Timeline.UserInputArea.background, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is placed first and the overlay second, so the border draws above any opaque
        // child background instead of being hidden by it. matchParentSize sizes the overlay to the
        // Box after the content is measured without changing that size.
        content()
        // Border drawn on top of the content, sized to match it
        Box(modifier = Modifier.matchParentSize().then(focusBorderModifier))
    }
}
