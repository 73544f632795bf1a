/*
 * Draws the mock-up balloon in Compose and turns its inputs into controller calls. Drops and Ctrl
 * or Cmd+V both end in handlePaste, the choose button in chooseImage, and the close icon in
 * deleteReferenceImage. The controller's observable state (isDragging, imageBitmap and whether
 * Submit is enabled) decides how the drop area and buttons are drawn.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.Toolkit
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The mock-up balloon: its title and description, the reference image (dropped, pasted with Ctrl+V or chosen), and
 * Cancel and Submit, which hands the image to the controller. Both buttons end in [onClose].
 */
@Composable
fun MockupToCodeBalloonContent(controller: MockupToCodeBalloonController, onClose: () -> Unit) {
  // The requester is remembered, so the same one survives recomposition and stays attached to the
  // column.
  val focusRequester = remember { FocusRequester() }
  // Keyed on controller: a new controller gets a new target, while recompositions reuse the old
  // one.
  val dropTarget = remember(controller) {
    object : DragAndDropTarget {
      /**
       * Entering and leaving only toggle the highlight.
       */
      override fun onEntered(event: DragAndDropEvent) = controller.onDraggingStateChanged(true)

      override fun onExited(event: DragAndDropEvent) = controller.onDraggingStateChanged(false)

      override fun onDrop(event: DragAndDropEvent): Boolean {
        // The highlight is cleared first, then the dropped data is handled as a paste with no
        // clipboard fallback. Returning true accepts every drop, even one holding no image.
        controller.onDraggingStateChanged(false)
        controller.handlePaste(event.awtTransferable, null)
        return true
      }
    }
  }
  // The column must be focusable and carry the requester to receive key events at all.
  Column(
    Modifier.width(400.dp)
      .padding(16.dp)
      .focusRequester(focusRequester)
      .focusable()
      .onPreviewKeyEvent { event ->
        val isPaste = event.type == KeyEventType.KeyDown && event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed)
        // Only KeyDown counts, so one press pastes once; Meta covers Cmd on macOS.
        if (isPaste) {
          // The IDE's copy-paste contents go first, the system clipboard second.
          controller.handlePaste(CopyPasteManager.getInstance().contents, Toolkit.getDefaultToolkit().systemClipboard.getContents(null))
        }
        // Returning isPaste consumes the paste key and lets every other key through.
        isPaste
      },
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(controller.title, fontWeight = FontWeight.Bold)
    Text(controller.description)
    // While dragging, the border takes the focused color and grows from 1 dp to 2 dp.
    val borderColor = if (controller.isDragging) JewelTheme.globalColors.borders.focused else JewelTheme.globalColors.borders.normal
    // The drop modifier's lambda accepts every drag that starts, leaving the outcome to
    // dropTarget.
    Box(
      Modifier.fillMaxWidth()
        .height(200.dp)
        .border(if (controller.isDragging) 2.dp else 1.dp, borderColor, RoundedCornerShape(8.dp))
        .dragAndDropTarget({ true }, dropTarget),
      contentAlignment = Alignment.Center,
    ) {
      val bitmap = controller.imageBitmap
      if (bitmap != null) {
        // The image is scaled to fit inside 8 dp of padding, and the close icon sits over its
        // top-end corner.
        Image(bitmap, message("image.to.code.balloon.image"), Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
        IconActionButton(AllIconsKeys.Actions.Close, message("image.to.code.balloon.remove"), controller::deleteReferenceImage, Modifier.align(Alignment.TopEnd))
      } else {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(message("image.to.code.balloon.hint"))
          OutlinedButton(onClick = controller::chooseImage) { Text(message("image.to.code.balloon.choose")) }
        }
      }
    }
    Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(onClick = onClose) { Text(message("image.to.code.balloon.cancel")) }
      // Submit calls onSubmit before closing and stays disabled until the controller holds an
      // image; Cancel only closes.
      DefaultButton(onClick = { controller.onSubmit(); onClose() }, enabled = controller.isSubmitButtonEnabled()) {
        Text(message("image.to.code.balloon.submit"))
      }
    }
  }
  // Runs once, after the first composition has attached the requester, so paste works without
  // clicking into the balloon first.
  LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
