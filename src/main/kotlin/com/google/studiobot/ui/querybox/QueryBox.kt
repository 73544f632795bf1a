package com.google.studiobot.ui.querybox

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.AcpConfigEvent
import com.google.studiobot.ui.AcpConfigOptionsUiState
import com.google.studiobot.ui.CompletionPopupEvent
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.trajectory.ModelPicker
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.ReferenceChipsOverlay
import com.google.studiobot.ui.trajectory.AcpPicker
import com.google.studiobot.ui.trajectory.PermissionModePicker
import icons.SmlIconsCompose
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * The query box: the text with its reference chips, the attached images, and a row of controls
 * (attach, model, agent options, permission mode, send or stop). Enter sends; Shift+Enter starts a
 * new line.
 */
@Composable
fun QueryBox(
  state: QueryBoxState,
  focusRequester: FocusRequester,
  onSubmit: (() -> Unit)?,
  onStop: (() -> Unit)?,
  onAttachClick: () -> Unit,
  onPaste: () -> Unit,
  modelPickerState: ModelPickerUiState,
  acpConfigOptionsState: AcpConfigOptionsUiState,
  modelPickerEvent: (ModelPickerEvent) -> Unit,
  acpConfigEvent: (AcpConfigEvent) -> Unit,
  completionPopupEvent: (CompletionPopupEvent) -> Unit,
  queryBoxEvent: (QueryBoxEvent) -> Unit,
  onOpenImageAttachmentPreview: (Blob) -> Unit,
  diffSummaryDrawer: @Composable () -> Unit,
  permissionModeUiState: PermissionModeUiState,
  permissionModeEvent: (TrajectoryEvent) -> Unit,
  onFocusedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  controlsEnabled: Boolean = true,
) {
  val tags = LayoutTags.Timeline.Content.UserInputArea.QueryBox
  Column(modifier.padding(8.dp).testTag(tags.root)) {
    diffSummaryDrawer()
    if (state.attachedFiles.isNotEmpty()) {
      Row(Modifier.padding(bottom = 4.dp).testTag(tags.imageAttachments), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        state.attachedFiles.forEach { blob -> Attachment(blob, { onOpenImageAttachmentPreview(blob) }, { queryBoxEvent(QueryBoxEvent.RemoveAttachment(blob)) }) }
      }
    }
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val scrollState = rememberScrollState()
    Box {
      TextArea(
        state.textFieldState,
        Modifier.fillMaxWidth()
          .heightIn(min = 40.dp, max = 200.dp)
          .focusRequester(focusRequester)
          .onFocusChanged { onFocusedChange(it.isFocused) }
          .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when {
              event.key == Key.Enter && !event.isShiftPressed -> { onSubmit?.invoke(); true }
              event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed) -> { onPaste(); true }
              else -> false
            }
          }
          .testTag(tags.textField),
        enabled = controlsEnabled,
        undecorated = true,
        placeholder = { InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.placeholder")) },
        onTextLayout = { layout = it },
        scrollState = scrollState,
      )
      Box(Modifier.padding(JewelTheme.textAreaStyle.metrics.contentPadding)) {
        ReferenceChipsOverlay(
          layout,
          state.validReferences(),
          scrollState,
          StudioBotComposeUi.Timeline.History.Message.UserQuestion.chipColor,
          { queryBoxEvent(QueryBoxEvent.RemoveReference(it)) },
          JewelTheme.defaultTextStyle,
        )
      }
      if (state.completions.isNotEmpty()) CompletionPopup(state.completions, completionPopupEvent)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      IconActionButton(SmlIconsCompose.attach, V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.attach"), onAttachClick, modifier = Modifier.testTag(tags.addContextButton), enabled = controlsEnabled)
      ModelPicker(modelPickerState, null, Modifier.testTag(tags.modelPickerButton), controlsEnabled, modelPickerEvent)
      if (acpConfigOptionsState.isVisible) {
        AcpPicker(acpConfigOptionsState.modelPickerState, acpConfigEvent)
        AcpPicker(acpConfigOptionsState.auxiliaryConfigPickerState, acpConfigEvent)
      }
      if (permissionModeUiState.isVisible) PermissionModePicker(permissionModeUiState, permissionModeEvent)
      Spacer(Modifier.weight(1f))
      if (onStop != null) {
        IconButton(onClick = onStop, modifier = Modifier.testTag(tags.stopButton)) {
          Icon(SmlIconsCompose.stopQuery, V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.stop"), Modifier.height(16.dp))
        }
      } else {
        IconButton(onClick = { onSubmit?.invoke() }, enabled = onSubmit != null && controlsEnabled, modifier = Modifier.testTag(tags.submitButton)) {
          Icon(SmlIconsCompose.sendPrompt, V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.submit"), Modifier.height(16.dp))
        }
      }
    }
  }
}

@Composable
private fun Attachment(blob: Blob, onOpen: () -> Unit, onRemove: () -> Unit) {
  val bitmap = remember(blob) { runCatching { ImageIO.read(ByteArrayInputStream(blob.data))?.toComposeImageBitmap() }.getOrNull() }
  Row(verticalAlignment = Alignment.Top) {
    if (bitmap != null) Image(bitmap, null, Modifier.size(48.dp).clickable(onClick = onOpen))
    else Icon(AllIconsKeys.FileTypes.Image, null, Modifier.size(16.dp).clickable(onClick = onOpen))
    IconActionButton(AllIconsKeys.Actions.Close, V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.removeAttachment"), onRemove)
  }
}

/** The references that match the `@` word at the caret; a click puts one as a chip in its place. */
@Composable
private fun CompletionPopup(references: List<QueryReference>, onEvent: (CompletionPopupEvent) -> Unit) {
  val tags = com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.QueryBox.CompletionPopup
  val metrics = StudioBotComposeUi.Timeline.QueryBox
  Popup(
    alignment = Alignment.BottomStart,
    offset = IntOffset(0, -48),
    onDismissRequest = { onEvent(CompletionPopupEvent.Dismiss) },
    properties = PopupProperties(),
  ) {
    Column(
      Modifier.widthIn(metrics.completionPopupMinWidth, metrics.completionPopupMaxWidth)
        .heightIn(max = metrics.completionPopupMaxHeight)
        .background(JewelTheme.globalColors.panelBackground)
        .border(1.dp, JewelTheme.globalColors.borders.normal)
        .verticalScroll(rememberScrollState())
        .testTag(tags.root)
    ) {
      references.forEachIndexed { index, reference ->
        val option = com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.QueryBox.CompletionPopup.CompletionOption(index)
        Row(
          Modifier.fillMaxWidth().clickable { onEvent(CompletionPopupEvent.Select(reference)) }.padding(6.dp).testTag(option.root),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          reference.icon?.let { KnownIcon(it, Modifier.size(16.dp).testTag(option.icon)) }
          Text(reference.shortName, Modifier.testTag(option.name))
          InfoText(reference.detailedName, Modifier.testTag(option.details))
        }
      }
    }
  }
}
