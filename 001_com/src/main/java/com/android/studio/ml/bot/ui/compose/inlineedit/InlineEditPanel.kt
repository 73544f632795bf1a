package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.KeymapUtil
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.theme.textAreaStyle
import javax.swing.KeyStroke
import kotlin.time.Duration.Companion.milliseconds

const val STOP_HOTKEY_TEXT = "Esc"

/**
 * Computed once when the file is loaded, using the keymap text for a plain Enter keystroke with no
 * second stroke.
 */
val submitHotkeyText: String = KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("ENTER"), null))

/**
 * Anchors the tooltip's bottom centre to the component's top centre, then shifts it up by 40 dp so
 * it sits above the panel.
 */
private val aboveComponentTooltipPlacement: TooltipPlacement.ComponentRect =
  TooltipPlacement.ComponentRect(
    Alignment.TopCenter,
    Alignment.BottomCenter,
    DpOffset(0.dp, (-40).dp),
  )

/**
 * While generating, the second line names the stop key. Otherwise it shows the platform's
 * rendering of the Enter shortcut.
 */
internal fun tooltipText(isGenerating: State<Boolean>) =
  "Ask Gemini to generate code with the selected context.\n" +
    (if (isGenerating.value) "Press $STOP_HOTKEY_TEXT to abort" else submitHotkeyText)

/**
 * Builds the tooltip line "Context: a, b". The label is in bold and the elements are
 * comma-separated in agentContext order. With no elements it reads "Context: Empty".
 */
private fun tooltipDetails(controller: InlineEditController): AnnotatedString {
  val annotatedString = AnnotatedString.Builder()
  annotatedString.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
  annotatedString.append("Context")
  annotatedString.pop()
  annotatedString.append(": ")
  val context = controller.agentContext
  var isFirst = true
  context.forEach {
    if (!isFirst) {
      annotatedString.append(", ")
    }
    // Text elements show their display name and file elements show only the file name, not the
    // path.
    when (it) {
      is TextContextElement -> annotatedString.append(it.displayName)
      is FileContextElement -> annotatedString.append(it.file.name)
    }
    isFirst = false
  }
  if (isFirst) {
    annotatedString.append("Empty")
  }

  return annotatedString.toAnnotatedString()
}

@Composable
public fun InlineEditPanel(controller: InlineEditController) {
  val isGenerating = controller.isGenerating.collectAsState()
  val isTaskCompleted = controller.isTaskCompleted.collectAsState()
  val hasChanges = controller.hasChanges.collectAsState()
  val errorMessage = controller.errorMessage.collectAsState()
  val continueInChat = controller.continueInChat.collectAsState()
  val agentOutput = controller.agentOutput.collectAsState()

  val queryBoxState = controller.queryBoxState
  val modelPickerState = controller.modelPickerController.uiState.collectAsState()

  val focusRequester = remember { FocusRequester() }
  // Keyed on Unit, so focus is requested once, when the panel first enters composition. In unit
  // tests the delay is skipped so tests do not wait on it.
  LaunchedEffect(Unit) {
    // Focus the query box, after a short delay outside unit tests
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      delay(50.milliseconds)
    }
    focusRequester.requestFocus()
  }
  LaunchedEffect(isTaskCompleted.value) {
    // The prompt is kept when the run ended with an error or a continue-in-chat message, so the
    // user can retry or reuse it. It is cleared only on a plain completion.
    if (isTaskCompleted.value && errorMessage.value.isNullOrBlank() && continueInChat.value.isNullOrBlank()) {
      // Clear prompt box after completion of model
      controller.setQuery("")
    }
  }

  val queryText = queryBoxState.text
  // Typing a non-empty query dismisses the previous run's status. Clearing the box, including the
  // clear done on completion, leaves the status in place.
  LaunchedEffect(queryText) {
    if (queryText.isNotEmpty()) {
      controller.clearStatus()
    }
  }

  // Any change to the query or to the run state asks the controller to refresh. Every key must
  // stay listed here, or a change to the missing value will not trigger an update.
  LaunchedEffect(queryText, agentOutput.value, isTaskCompleted.value, hasChanges.value, continueInChat.value, isGenerating.value, errorMessage.value) {
    controller.requestUpdate()
  }

  Column(
    modifier = Modifier
      .padding(vertical = 6.dp)
      .width(600.dp)
      .background(StudioBotComposeUi.Timeline.QueryBox.background, RoundedCornerShape(8.dp))
      .border(
        StudioBotComposeUi.Timeline.QueryBox.borderWidth,
        StudioBotComposeUi.Timeline.QueryBox.borderColor,
        RoundedCornerShape(8.dp),
      )
      .padding(8.dp),
  ) {
    Box {
      // The query box is read-only during generation, so the prompt cannot change mid-run. The end
      // padding keeps text clear of the tooltip icon in the top-right corner.
      TextArea(
        state = queryBoxState,
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 40.dp, max = 200.dp)
          .padding(end = 28.dp)
          .testTag("trajectory.timeline.content.userInputArea.queryBox.textField")
          .focusRequester(focusRequester)
          .systemEditorKeyOverride(controller) { canSubmitQuery(queryBoxState, modelPickerState, isGenerating) },
        readOnly = isGenerating.value,
        style = JewelTheme.textAreaStyle,
        placeholder = { Text("Generate with Gemini...") },
        undecorated = true,
        scrollState = rememberScrollState(),
      )
      Tooltip(
        tooltip = { Text(tooltipText(isGenerating)) },
        modifier = Modifier.align(Alignment.TopEnd),
        content = { Text(tooltipDetails(controller)) },
      )
    }

    AgentOutputArea(agentOutput.value, controller)

    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      val currentModelPickerState = modelPickerState.value
      // After a model is chosen, focus goes back to the query box so the user can keep typing.
      ModelPicker(
        state = currentModelPickerState,
        onRequestTextFocus = { focusRequester.requestFocus() },
        handleModelPickerEvent = { controller.handleModelPickerEvent(it) },
      )
      Spacer(Modifier.size(32.dp))
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        val chatOutput = continueInChat.value
        val error = errorMessage.value
        // Branch order sets precedence: a continue-in-chat message wins over an error, and an
        // error wins over pending changes, so only one status panel is ever shown. Pending changes
        // are hidden while generating so the progress panel shows instead.
        if (chatOutput != null) {
          ContinueInChatPanel(chatOutput, isGenerating.value, controller)
        } else if (error != null) {
          ErrorPanel(error, isGenerating.value, controller) { canSubmitQuery(queryBoxState, modelPickerState, isGenerating) }
        } else if (hasChanges.value && !isGenerating.value) {
          HasChangesPanel(controller) { canSubmitQuery(queryBoxState, modelPickerState, isGenerating) }
        } else if (isTaskCompleted.value) {
          TaskCompletedPanel(controller) { canSubmitQuery(queryBoxState, modelPickerState, isGenerating) }
        } else if (isGenerating.value) {
          ProgressPanel(controller)
        } else {
          SubmitButton(controller) { canSubmitQuery(queryBoxState, modelPickerState, isGenerating) }
        }
      }
    }
  }
}
