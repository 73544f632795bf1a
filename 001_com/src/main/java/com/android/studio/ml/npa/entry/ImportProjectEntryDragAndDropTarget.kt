/*
 * Compose drag-and-drop target for the import entry: entering shows the drop UI, and exiting,
 * dropping or ending hides it again through the shared model flag. A drop hands the AWT
 * transferable to handleTransferable with the model and scope, and returns its result as whether
 * the drop was accepted.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class ImportProjectEntryDragAndDropTarget(
    private val uiModel: ImportProjectEntryModel,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : DragAndDropTarget {
  override fun onStarted(event: DragAndDropEvent) {
    super.onStarted(event)
  }

  override fun onEntered(event: DragAndDropEvent) {
    uiModel.isShowingDragAndDropUI = true
  }

  override fun onExited(event: DragAndDropEvent) {
    uiModel.isShowingDragAndDropUI = false
  }

  override fun onChanged(event: DragAndDropEvent) {
    super.onChanged(event)
  }

  override fun onMoved(event: DragAndDropEvent) {
    super.onMoved(event)
  }

  override fun onDrop(event: DragAndDropEvent): Boolean {
    uiModel.isShowingDragAndDropUI = false
    return handleTransferable(event.awtTransferable, uiModel, scope)
  }

  override fun onEnded(event: DragAndDropEvent) {
    uiModel.isShowingDragAndDropUI = false
  }
}
