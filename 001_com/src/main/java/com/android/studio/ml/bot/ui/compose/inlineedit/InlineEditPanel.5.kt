package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import kotlin.text.isBlank
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text

/** A query can be sent when it is not blank, a model is selected and nothing is being generated. */
private fun canSubmitQuery(
  queryBoxState: TextFieldState,
  modelPickerState: State<ModelPickerUiState>,
  isGenerating: State<Boolean>,
): Boolean =
  !queryBoxState.text.isBlank() &&
    modelPickerState.value.currentModelLabel != null &&
    !isGenerating.value

/** Tooltip for the cancel/close control. */
@Composable
private fun cancelIconTooltip(isGenerating: State<Boolean>) {
  // Chooses the message on each recomposition, so the tooltip switches between cancel and close as
  // isGenerating changes.
  Text(
    if (isGenerating.value)
      SmlBundle.message("sml.studiobot.inlineedit.cancel.tooltip")
    else
      SmlBundle.message("sml.studiobot.inlineedit.close.tooltip"),
  )
}

/** Close/cancel icon button; clicking it cancels the controller. */
@Composable
private fun closeIconButton(controller: InlineEditController) {
  // The cancel and close actions share controller.cancel(); only the tooltip text tells them apart
  // by isGenerating.
  IconButton(
    onClick = { controller.cancel() },
    modifier = Modifier.size(24.dp),
  ) {
    TitleBar.Close()
  }
}

/**
 * Model picker events are forwarded unchanged; the picker controller owns selection, which
 * canSubmitQuery then sees as currentModelLabel.
 */
private fun handleModelPickerEvent(controller: InlineEditController, event: ModelPickerEvent) {
  controller.modelPickerController.handleEvent(event)
}

@Composable
private fun submitButtonLabel(submitButtonText: AnnotatedString) {
  Text(submitButtonText)
}

@Composable
private fun submitButtonBody(canSubmitQuery: () -> Boolean, controller: InlineEditController) {
  // Read once per composition, so the enabled state only follows the inputs that canSubmitQuery
  // reads while this body recomposes.
  val canSubmit = canSubmitQuery()
  DefaultButton(
    onClick = { controller.submitQuery() },
    modifier = Modifier
      .testTag("trajectory.timeline.content.userInputArea.queryBox.submitButton")
      .pointerHoverIcon(PointerIcon.Default),
    enabled = canSubmit,
    style = rememberSendButtonStyle(),
  ) {
    Text(SmlBundle.message("sml.studiobot.inlineedit.send"))
  }
}

@Composable
private fun stopButtonLabel(stopButtonText: AnnotatedString) {
  Text(stopButtonText)
}

@Composable
private fun stopButtonBody(controller: InlineEditController) {
  // Stays enabled at all times because it is shown as the way out of a running generation, with no
  // precondition to check.
  DefaultButton(
    onClick = { controller.cancel() },
    modifier = Modifier
      .testTag("trajectory.timeline.content.userInputArea.queryBox.stopButton")
      .pointerHoverIcon(PointerIcon.Default),
    enabled = true,
    style = rememberStopButtonStyle(),
  ) {
    Text(SmlBundle.message("sml.studiobot.inlineedit.stop"))
  }
}

@Composable
private fun continueInChatText(continueInChat: String) {
  Text(continueInChat)
}

@Composable
private fun continueInChatStyledText(continueInChat: String) {
  // Held to one line with an ellipsis and the warning colour, so a long message cannot grow the
  // panel's height.
  Text(
    text = continueInChat,
    color = JewelTheme.globalColors.text.warning,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = JewelTheme.defaultTextStyle,
  )
}

@Composable
private fun errorText(errorMessage: String) {
  Text(errorMessage)
}

@Composable
private fun errorStyledText(errorMessage: String) {
  // Same single-line ellipsis rule as the continue-in-chat text, but in the error colour.
  Text(
    text = errorMessage,
    color = JewelTheme.globalColors.text.error,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = JewelTheme.defaultTextStyle,
  )
}
