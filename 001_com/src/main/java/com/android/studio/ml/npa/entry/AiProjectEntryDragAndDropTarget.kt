/*
 * Shows the model's drag-and-drop overlay while a drag is over the entry and hides it on exit, end
 * or drop. On drop it passes the AWT transferable to handleTransferable, whose result reports
 * whether the drop was accepted.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable

@OptIn(ExperimentalFoundationApi::class)
internal class AiProjectEntryDragAndDropTarget(private val uiModel: AiProjectEntryModel) :
  DragAndDropTarget {
  override fun onDrop(event: DragAndDropEvent): Boolean {
    // Cleared before handling begins, so the overlay is already hidden whatever handleTransferable
    // does.
    uiModel.isShowingDragAndDropUI = false
    return handleTransferable(event.awtTransferable, uiModel)
  }

  override fun onEntered(event: DragAndDropEvent) {
    uiModel.isShowingDragAndDropUI = true
  }

  override fun onExited(event: DragAndDropEvent) {
    uiModel.isShowingDragAndDropUI = false
  }

  override fun onEnded(event: DragAndDropEvent) {
    uiModel.isShowingDragAndDropUI = false
  }
}
