package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.isPasteShortcutPressed
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.querybox.DragAndDropOverlay
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.intellij.openapi.ide.CopyPasteManager
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Holds the prompt text area, image attachments and actions row, and takes pasted or dropped
 * content for the whole box.
 */
@Composable
private fun InputArea(
  modifier: Modifier = Modifier,
  uiModel: AiProjectEntryModel,
  modelPickerUiState: ModelPickerUiState,
  coroutineScope: CoroutineScope,
  onEvent: (AiRightPanelEvent) -> Unit,
) {
  val shape = RoundedCornerShape(4.dp)
  // Keyed on uiModel so the handler is rebuilt when the model changes; otherwise it would keep
  // writing into the old model.
  val pasteHandler = remember(uiModel) {
    { keyEvent: KeyEvent ->
      if (isPasteShortcutPressed(keyEvent)) {
        // Clipboard contents the entry can accept are handled here instead of by the text area.
        val transferable = CopyPasteManager.getInstance().contents
        // Returning true consumes the key event, so the text area never sees the paste; returning
        // false lets the text area paste as plain text.
        if (transferable != null && canDropOrPaste(transferable)) {
          handleTransferable(transferable, uiModel)
        }
        else false
      }
      else false
    }
  }
  // Kept across recompositions so the same drop target stays registered; a new instance is made
  // only when uiModel changes.
  val onDropHandler = remember(uiModel) { AiProjectEntryDragAndDropTarget(uiModel) }
  // Keyed on onEvent so removals reach the current callback rather than an old captured one.
  val imageAttachmentDismissHandler = remember(onEvent) { { id: String -> onEvent(
    AttachedImageRemoved(id)) } }

  Box {
    Column(
      modifier = modifier
        .width(450.dp)
        .border(1.dp, JewelTheme.Companion.textAreaStyle.colors.border, shape)
        .background(JewelTheme.Companion.textAreaStyle.colors.background, shape)
        .padding(4.dp)
        .onPreviewKeyEvent(pasteHandler)
        .dragAndDropTarget(
          shouldStartDragAndDrop = { true },
          target = onDropHandler
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Undecorated because the column draws the border and background with the text area's own
      // style colors.
      TextArea(
        uiModel.textFieldState,
        modifier = Modifier
          .size(width = 450.dp, height = 118.dp)
          .testTag("ChooseAndroidProjectStep.rightPanel.geminiTextArea"),
        placeholder = { Text("Describe the app you want to create") },
        undecorated = true
      )

      TextAreaImageAttachments(
        attachments = uiModel.imageAttachments,
        onAttachmentDismissed = imageAttachmentDismissHandler,
      )

      ActionsRow(modelPickerUiState, onEvent)
    }

    // Drawn after the column in the same Box, so it sits on top and covers the input while a drag
    // is over it.
    DragAndDropOverlay(
      isVisible = uiModel.isShowingDragAndDropUI,
      modifier = Modifier.matchParentSize()
    )
  }
}
