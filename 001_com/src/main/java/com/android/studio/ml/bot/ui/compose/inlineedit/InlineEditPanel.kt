/*
 * Builds the Compose panel for an inline code edit, driven entirely by an InlineEditController: a
 * query text area with a context label, a markdown box for the agent's output, and a footer with a
 * model picker and a status-dependent set of buttons. InlineEditPanel collects the controller's
 * flows as state, and its LaunchedEffects focus the query box, clear the prompt after a clean
 * completion, clear status when the user types, and ask the controller for an update whenever any
 * watched value changes. The footer shows exactly one status panel, picked by a fixed priority.
 * Whether a query can be sent is decided by canSubmitQuery, which is passed down as a lambda so
 * each button reads the current state when it composes.
 */
package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.KeymapUtil
import icons.SmlIconsCompose
import javax.swing.KeyStroke
import kotlin.text.isBlank
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Key name shown in the "abort" line of the query tooltip while a generation runs.
 */
const val STOP_HOTKEY_TEXT = "Esc"

/**
 * Computed once when the file is initialised: the platform's display text for a plain Enter stroke
 * with no second keystroke.
 */
val submitHotkeyText: String = KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("ENTER"), null))

/**
 * Anchors at the component's top centre, aligns the popup's bottom centre there, then lifts it a
 * further 40dp.
 */
private val aboveComponentTooltipPlacement: TooltipPlacement.ComponentRect =
  TooltipPlacement.ComponentRect(
    Alignment.TopCenter,
    Alignment.BottomCenter,
    DpOffset(0.dp, (-40).dp),
  )

/**
 * Reads the state's value at call time, so the second line is the abort hint while generating and
 * the Enter shortcut text otherwise.
 */
internal fun tooltipText(isGenerating: State<Boolean>) =
  "Ask Gemini to generate code with the selected context.\n" +
    (if (isGenerating.value) "Press $STOP_HOTKEY_TEXT to abort" else submitHotkeyText)

/**
 * Builds a bold "Context" label followed by the context names, comma-separated, in agentContext
 * order. For example, a text element named "Selection" and a file Foo.kt give "Context: Selection,
 * Foo.kt", and an empty context gives "Context: Empty".
 */
private fun tooltipDetails(controller: InlineEditController): AnnotatedString {
  val annotatedString = AnnotatedString.Builder()
  annotatedString.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
  annotatedString.append("Context")
  annotatedString.pop()
  annotatedString.append(": ")
  val context = controller.agentContext
  // One flag serves two purposes: it suppresses the separator before the first element, and it
  // still being true after the loop means the context was empty.
  var isFirst = true
  context.forEach {
    if (!isFirst) {
      annotatedString.append(", ")
    }
    // Text elements contribute their display name; file elements contribute only the file's name,
    // not its path.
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

/**
 * Each collectAsState subscribes to a controller flow, so any emission recomposes the panel.
 */
@Composable
public fun InlineEditPanel(controller: InlineEditController) {
  val isGenerating = controller.isGenerating.collectAsState()
  val isTaskCompleted = controller.isTaskCompleted.collectAsState()
  val hasChanges = controller.hasChanges.collectAsState()
  val errorMessage = controller.errorMessage.collectAsState()
  val continueInChat = controller.continueInChat.collectAsState()
  val agentOutput = controller.agentOutput.collectAsState()

  // Not collected: the TextFieldState is shared with the controller, and reading its text during
  // composition is tracked as snapshot state.
  val queryBoxState = controller.queryBoxState
  val modelPickerState = controller.modelPickerController.uiState.collectAsState()

  val focusRequester = remember { FocusRequester() }
  // Keyed on Unit, so it runs once each time the panel enters composition.
  LaunchedEffect(Unit) {
    // Focus the query box, after a short delay outside unit tests
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      delay(50.milliseconds)
    }
    focusRequester.requestFocus()
  }
  // Keyed on the completion flag, so it reruns whenever the flag flips. The query is cleared only
  // on a clean completion; if there is an error or a continue-in-chat message, the prompt stays in
  // the box so it can be resubmitted.
  LaunchedEffect(isTaskCompleted.value) {
    if (isTaskCompleted.value && errorMessage.value.isNullOrBlank() && continueInChat.value.isNullOrBlank()) {
      // Clear prompt box after completion of model
      controller.setQuery("")
    }
  }

  // Read here so the effect below restarts on every edit of the query.
  val queryText = queryBoxState.text
  // Each edit that leaves text in the box calls clearStatus. An edit that empties the box leaves
  // the current status in place.
  LaunchedEffect(queryText) {
    if (queryText.isNotEmpty()) {
      controller.clearStatus()
    }
  }

  // Restarts whenever any of these seven values changes, and also once on first composition. Each
  // restart calls requestUpdate.
  LaunchedEffect(queryText, agentOutput.value, isTaskCompleted.value, hasChanges.value, continueInChat.value, isGenerating.value, errorMessage.value) {
    controller.requestUpdate()
  }

  // A fixed 600dp card. The first padding, applied before the background, is an outer 6dp vertical
  // margin; the last padding is the 8dp inner inset.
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
    Row {
      // The query box is read-only during generation, so the prompt cannot change mid-run. It takes
      // the width the context label beside it leaves, and the end padding keeps a gap to the label.
      TextArea(
        state = queryBoxState,
        modifier = Modifier
          .weight(1f)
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
      // Hovering the context label shows the generate hint. The label itself is rebuilt from
      // agentContext on every recomposition of this row.
      Tooltip(
        tooltip = { Text(tooltipText(isGenerating)) },
        modifier = Modifier.align(Alignment.Top),
        content = { Text(tooltipDetails(controller)) },
      )
    }

    // Takes no space while the output is blank.
    AgentOutputArea(agentOutput.value, controller)

    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      val currentModelPickerState = modelPickerState.value
      // Picker events go straight to the controller, which owns the model selection.
      ModelPicker(currentModelPickerState, null) { controller.handleModelPickerEvent(it) }
      Spacer(Modifier.size(32.dp))
      // Takes the width left after the picker and spacer and pushes its status panel to the end.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Copied into locals so the null checks below smart-cast to String.
        val chatOutput = continueInChat.value
        val error = errorMessage.value
        // Priority order: a continue-in-chat message wins over an error, then changes (only when
        // idle), then completion, then progress. For example, an error that arrives while
        // generating shows ErrorPanel with a progress indicator, and changes that exist during
        // generation fall through to the later branches.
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

// Shows the agent's markdown output in a bordered, scrollable box; nothing is shown while it is blank.
@Composable
private fun AgentOutputArea(
  agentOutput: String,
  controller: InlineEditController,
) {
  // Blank means empty or whitespace only, so whitespace output also shows nothing.
  if (agentOutput.isBlank()) return

  // heightIn is applied before verticalScroll, so output longer than 200dp scrolls inside the
  // bordered box instead of growing the panel.
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .padding(vertical = 8.dp)
        .border(
          1.dp,
          JewelTheme.globalColors.borders.normal,
          RoundedCornerShape(4.dp),
        )
        .background(
          JewelTheme.globalColors.panelBackground,
          RoundedCornerShape(4.dp),
        )
        .padding(8.dp)
        .heightIn(max = 200.dp)
        .verticalScroll(rememberScrollState()),
  ) {
    Markdown(
      markdown = agentOutput,
      onUrlClick = remember(controller) { controller::openUrl },
    )
  }
}

/**
 * Lines up the popup's top centre with the button's top centre, then moves it up 4dp.
 */
private val aboveButtonTooltipPlacement =
  TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopCenter,
    offset = DpOffset(0.dp, -4.dp),
  )

/**
 * Send icon button. Enablement is evaluated when the button composes, and a click calls
 * submitRequest.
 */
@Composable
private fun SubmitButton(
  controller: InlineEditController,
  canSubmitQuery: () -> Boolean,
) {
  // Localised label followed by the Enter shortcut text in the theme's info colour.
  val submitButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
    append(" ")
    withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
      append(submitHotkeyText)
    }
  }

  Tooltip(
    tooltip = { Text(submitButtonText) },
    tooltipPlacement = aboveButtonTooltipPlacement,
  ) {
    IconButton(
      modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
      onClick = { controller.submitRequest() },
      enabled = canSubmitQuery(),
    ) {
      Icon("/icons/general/send.svg", "SubmitButton")
    }
  }
}

/**
 * Stop icon button with a localised label and an "Esc" hint. A click calls stopAgent with declined
 * set to false.
 */
@Composable
private fun StopButton(controller: InlineEditController) {
  val stopButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
    append(" ")
    withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
      append("Esc")
    }
  }

  Tooltip(
    tooltip = { Text(stopButtonText) },
    tooltipPlacement = aboveButtonTooltipPlacement,
  ) {
    IconButton(
      modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
      onClick = { controller.stopAgent(declined = false) },
    ) {
      Icon(
        "/icons/general/stop.svg",
        "StopButton",
      )
    }
  }
}

/**
 * Shown when the controller provides a continue-in-chat message: a warning icon, the message on
 * one line with the full text in a tooltip, and a button that opens the chat window, plus a stop
 * button while generating.
 */
@Composable
private fun ContinueInChatPanel(
    continueInChatMessage: String,
    isGenerating: Boolean,
    controller: InlineEditController
) {
    Row(
        modifier = Modifier.padding(end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            key = SmlIconsCompose.warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // A weight of 1f gives the message whatever width the buttons leave, so a long message is
        // cut off with an ellipsis instead of pushing the buttons out.
        Tooltip(
            tooltip = { continueInChatTooltip(continueInChatMessage) },
            modifier = Modifier.weight(1f),
            tooltipPlacement = continueInChatTooltipPlacement
        ) {
            continueInChatAnchor(continueInChatMessage)
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The explicit Unit makes the lambda a () -> Unit for onClick, whatever
        // openConversationInChatWindow returns. It is remembered per controller so it keeps the
        // same instance across recompositions.
        val onContinueInChatCallback = remember(controller) {
            {
                controller.openConversationInChatWindow()
                Unit
            }
        }
        OutlinedButton(
            onClick = onContinueInChatCallback,
            modifier = Modifier.height(24.dp)
        ) {
            StudioPlainTooltip(SmlBundle.message("sml.inline.status.view.continue.in.chat")) {
                Text(SmlBundle.message("sml.inline.status.view.continue.in.chat"))
            }
        }
        if (isGenerating) {
            Spacer(modifier = Modifier.width(8.dp))
            StopButton(controller = controller)
        }
    }
}

/**
 * Emits its children directly into the caller's Row: a "completed" status text, a "done" button
 * that opens the chat window, and a submit button for a follow-up query.
 */
@Composable
private fun TaskCompletedPanel(
    controller: InlineEditController,
    canSubmitQueryProvider: () -> Boolean
) {
    Text(
        text = SmlBundle.message("sml.studiobot.timeline.plan.step.status.completed"),
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.defaultTextStyle
    )
    // Same Unit-returning, remembered wrapper as in ContinueInChatPanel.
    val onFinishCallback = remember(controller) {
        {
            controller.openConversationInChatWindow()
            Unit
        }
    }
    OutlinedButton(
        modifier = Modifier.height(24.dp),
        onClick = onFinishCallback
    ) {
        Text(SmlBundle.message("sml.inline.status.view.done"))
    }
    Spacer(modifier = Modifier.width(8.dp))
    SubmitButton(controller, canSubmitQueryProvider)
}

/**
 * Tooltip body showing up to four lines of the message in the normal text colour, with its own
 * padding.
 */
@Composable
private fun continueInChatTooltip(continueInChatMessage: String) {
    BasicText(
        text = continueInChatMessage,
        style = LocalTextStyle.current.copy(
            color = JewelTheme.globalColors.text.normal
        ),
        modifier = Modifier.padding(
            horizontal = 8.dp,
            vertical = 4.dp
        ),
        maxLines = 4
    )
}

/**
 * The inline version of the message, cut to a single line with an ellipsis.
 */
@Composable
private fun continueInChatAnchor(continueInChatMessage: String) {
    Text(
        text = continueInChatMessage,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

// Shows the tooltip above the anchor component
private val continueInChatTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.CenterStart,
    alignment = Alignment.TopCenter,
    offset = DpOffset(0.dp, (-30).dp)
)

/** Places tooltips above the component they belong to. */
@OptIn(ExperimentalFoundationApi::class)
private val errorTooltipPlacement =
  TooltipPlacement.ComponentRect(anchor = Alignment.TopCenter, alignment = Alignment.TopCenter)

/** Side panel showing an error message with actions to continue in chat or submit again */
@Composable
private fun ErrorPanel(
  errorMessage: String,
  isGenerating: Boolean,
  controller: InlineEditController,
  canSubmitQuery: () -> Boolean,
) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(key = SmlIconsCompose.error, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))

    // With fill set to false, the message takes at most the space left over but no more than it
    // needs, so a short error keeps the buttons close beside it.
    Tooltip(
      tooltip = { Text(errorMessage) },
      modifier = Modifier.weight(weight = 1f, fill = false),
      tooltipPlacement = errorTooltipPlacement,
    ) {
      Text(errorMessage)
    }

    Spacer(Modifier.width(8.dp))

    // While a generation runs, the progress indicator and stop button replace the chat and submit
    // actions.
    if (isGenerating) {
      ProgressPanel(controller)
    } else {
      val openConversationHandler = remember(controller) { { controller.openConversationInChatWindow() } }
      OutlinedButton(onClick = openConversationHandler, modifier = Modifier.height(24.dp), ) {
        Text("Continue in chat")
      }
      Spacer(Modifier.width(8.dp))
      SubmitButton(controller, canSubmitQuery)
    }
  }
}

/**
 * Starts from the theme's default button style and swaps in the query box's stop-button background
 * and border. Hover, focus and pressed states all use the hovered background, and the minimum
 * width becomes 40dp. Remembered on all four inputs, so the style is rebuilt only when one of them
 * changes.
 */
@Composable
fun rememberStopButtonStyle(): ButtonStyle {
  val base = JewelTheme.defaultButtonStyle

  val background = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val backgroundHover = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val border = StudioBotComposeUi.Timeline.QueryBox.StopButton.border

  return remember(base, background, backgroundHover, border) {
    val colors =
      ButtonColors(
        background = SolidColor(background),
        backgroundDisabled = base.colors.borderDisabled,
        backgroundFocused = SolidColor(backgroundHover),
        backgroundPressed = SolidColor(backgroundHover),
        backgroundHovered = SolidColor(backgroundHover),
        content = base.colors.content,
        contentDisabled = base.colors.contentDisabled,
        contentFocused = base.colors.contentFocused,
        contentPressed = base.colors.contentPressed,
        contentHovered = base.colors.contentHovered,
        border = SolidColor(border),
        borderDisabled = base.colors.borderDisabled,
        borderFocused = SolidColor(border),
        borderPressed = SolidColor(border),
        borderHovered = SolidColor(border),
      )

    ButtonStyle(
      colors,
      ButtonMetrics(
        base.metrics.cornerSize,
        base.metrics.padding,
        base.metrics.minSize.copy(width = 40.dp),
        base.metrics.borderWidth,
        base.metrics.focusOutlineExpand,
      ),
      base.focusOutlineAlignment,
    )
  }
}

/**
 * Keeps the default colours unchanged; only the minimum width changes, to 40dp. The style is
 * rebuilt only when the theme's default style changes.
 */
@Composable
fun rememberSendButtonStyle(): ButtonStyle {
  val base = JewelTheme.defaultButtonStyle

  return remember(base) {
    val colors = base.colors

    ButtonStyle(
      colors,
      ButtonMetrics(
        base.metrics.cornerSize,
        base.metrics.padding,
        base.metrics.minSize.copy(width = 40.dp),
        base.metrics.borderWidth,
        base.metrics.focusOutlineExpand,
      ),
      base.focusOutlineAlignment,
    )
  }
}

/** A query can be sent when it is not blank, a model is selected and nothing is being generated. */
internal fun canSubmitQuery(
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
  // Shows the cancel text while generating and the close text otherwise.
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
  IconButton(
    onClick = { controller.cancel() },
    modifier = Modifier.size(24.dp),
  ) {
    TitleBar.Close()
  }
}

/**
 * Forwards the event to the picker controller directly, without going through
 * InlineEditController.
 */
private fun handleModelPickerEvent(controller: InlineEditController, event: ModelPickerEvent) {
  controller.modelPickerController.handleEvent(event)
}

@Composable
private fun submitButtonLabel(submitButtonText: AnnotatedString) {
  Text(submitButtonText)
}

/**
 * A text-button variant of submit, tagged for UI tests. canSubmitQuery is called once per
 * composition, so enablement changes only when the caller recomposes.
 */
@Composable
private fun submitButtonBody(canSubmitQuery: () -> Boolean, controller: InlineEditController) {
  val canSubmit = canSubmitQuery()
  DefaultButton(
    onClick = { controller.submitRequest() },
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

/**
 * A text-button variant of stop, always enabled. A click calls cancel rather than stopAgent.
 */
@Composable
private fun stopButtonBody(controller: InlineEditController) {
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

/**
 * One line in the theme's warning colour, cut with an ellipsis.
 */
@Composable
private fun continueInChatStyledText(continueInChat: String) {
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

/**
 * One line in the theme's error colour, cut with an ellipsis.
 */
@Composable
private fun errorStyledText(errorMessage: String) {
  Text(
    text = errorMessage,
    color = JewelTheme.globalColors.text.error,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = JewelTheme.defaultTextStyle,
  )
}

// Shown while an inline edit is running: a progress indicator with a status text, followed by
// a button that opens the conversation in the chat window and a stop button.
@Composable
private fun ProgressPanel(controller: InlineEditController) {
  // Only the indicator and status text are grouped in this Row; the spacer and buttons that follow
  // are emitted into the caller's layout as siblings.
  Row(
    modifier = Modifier.padding(end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator(Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = SmlBundle.message("sml.studiobot.timeline.plan.step.status.working"), style = JewelTheme.defaultTextStyle)
  }
  Spacer(Modifier.width(8.dp))
  // onClick only delegates to the controller.
  OutlinedButton(
    onClick = { controller.openConversationInChatWindow() },
    modifier = Modifier.height(24.dp),
  ) {
    Text(SmlBundle.message("sml.inline.status.view.continue.in.chat"))
  }
  Spacer(Modifier.width(8.dp))
  StopButton(controller)
}

// Shown when the inline edit has changes: a button that opens the conversation in the chat
// window and a submit button.
@Composable
private fun HasChangesPanel(controller: InlineEditController, canSubmitQuery: () -> Boolean) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    OutlinedButton(
      onClick = { controller.openConversationInChatWindow() },
      modifier = Modifier.height(24.dp),
    ) {
      Text(SmlBundle.message("sml.inline.status.view.continue.in.chat"))
    }
    Spacer(Modifier.width(8.dp))
    // Submit stays available when changes exist, so a follow-up query can be sent; it is enabled
    // only while canSubmitQuery holds.
    SubmitButton(controller, canSubmitQuery)
  }
}
