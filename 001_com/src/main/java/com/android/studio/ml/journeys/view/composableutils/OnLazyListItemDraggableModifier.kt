package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import com.android.studio.ml.journeys.view.compose.withPrefix
import com.intellij.openapi.diagnostic.Logger

/**
 * A drag-and-drop Modifer tailored for [LazyColumn] content.
 *
 * Applying this Modifier onto an item within a [LazyColumn] will make that item support drag-and-drop.
 * <emph>Note: This may not necessarily work with [LazyRow]</emph>.
 *
 * This uses a Pointer-based approach through [pointerInput] instead of [DragAndDropSource].
 */
public fun Modifier.onLazyListItemDraggable(
    lazyListState: LazyListState,
    itemIndex: Int,
    itemKey: Any,
    itemCount: Int,
    onItemMoved: (fromIndex: Int, toIndex: Int) -> Unit,
    onDragStateChanged: (isDragging: Boolean) -> Unit = {},
): Modifier {
  return this.composed {
    // Each pointerInput block is keyed on itemKey only, so it keeps running across recompositions;
    // these delegates let it read the latest index, count and callbacks instead of the values
    // captured at its start.
    val currentItemIndex by rememberUpdatedState(itemIndex) // we need updated itemIndex in the pointerInput block later
    val currentItemCount by rememberUpdatedState(itemCount)
    val currentOnItemMoved by rememberUpdatedState(onItemMoved)
    val currentOnDragStateChanged by rememberUpdatedState(onDragStateChanged)

    // State is keyed on itemKey, so a drag in progress survives index changes caused by
    // reordering, and it resets when a different item takes this slot.
    val logger = remember(itemKey) { Logger.getInstance("onLazyListItemDraggable").withPrefix(mapOf("itemKey" to itemKey.toString())) }
    var isDragging by remember(itemKey) { mutableStateOf(false) }
    var offsetState by remember(itemKey) { mutableFloatStateOf(0f) }

    fun itemLayoutHeight(index: Int, visibleItems: List<LazyListItemInfo>, avgHeight: Int): Int {
      return if (index in 0 until currentItemCount) {
        visibleItems
          .firstOrNull { itemInfo -> itemInfo.index == index }
          ?.size
          ?: avgHeight
      }
      else 0
    }

    /**
     * Returns the minimum and maximum offsets (relative to the item's current position) that the dragged item can be
     * moved to.
     */
    fun calculateDragBounds(
      draggedIndex: Int
    ): Pair<Float, Float> {
      // check params
      if (draggedIndex !in 0 until currentItemCount) {
        // An index outside the list gives a zero range, so any movement is treated as out of
        // bounds.
        return 0f to 0f
      }

      // calculate average height of the current layout
      val layoutInfo = lazyListState.layoutInfo
      val visibleItems = layoutInfo.visibleItemsInfo
      // Off-screen items are estimated from the integer average of visible item sizes. For visible
      // sizes 40, 50 and 60 the estimate is 50. With nothing visible it is 0.
      val avgHeight = if (visibleItems.isNotEmpty()) visibleItems.sumOf { it.size }/visibleItems.size else 0
      val spacing = layoutInfo.mainAxisItemSpacing

      // offset range above the dragged item
      var min = 0f
      for (index in (draggedIndex - 1).coerceAtLeast(0) until draggedIndex) {
        // The item directly above adds its height plus spacing. For a 50 px item with 8 px spacing,
        // min is -58.
        min -= itemLayoutHeight(index, visibleItems, avgHeight) + spacing
      }

      // offset range below the dragged item
      var max = 0f
      // The range below covers only the next item. At the last index max stays 0.
      for (index in (draggedIndex + 1) until minOf(draggedIndex + 2, currentItemCount)) {
        max += itemLayoutHeight(index, visibleItems, avgHeight) + spacing
      }

      return min to max
    }

    fun cancelDragDrop() {
      if (isDragging) {
        if (logger.isDebugEnabled) logger.debug("cancelDragDrop()")
        // The offset is cleared before isDragging, so the item returns to its layout position
        // without a stale offset.
        offsetState = 0f
        isDragging = false
        currentOnDragStateChanged.invoke(false)
      }
    }

    // first apply offset on y axis
    this
      .offset { if (isDragging) IntOffset(0, offsetState.toInt()) else IntOffset(0, 0) }
      // next apply zIndex so the dragged item is drawn above the others
      .zIndex(if (isDragging) currentItemCount.toFloat() else 0f)
      // next pointer input to manage dragging
      .pointerInput(itemKey) {
        // Reset only when the pointerInput block restarts. Each drag start overwrites it.
        var bounds: Pair<Float, Float> = 0f to 0f

        detectDragGestures(
          onDragEnd = {
            cancelDragDrop()
          },
          onDragCancel = {
            cancelDragDrop()
          },

          onDragStart = {
            logger.debug("reorderDraggableItem: onDragStart()")

            // Set dragging state
            isDragging = true

            // Calculate bounds for dragging
            bounds = calculateDragBounds(currentItemIndex)

            currentOnDragStateChanged.invoke(true)
          },

          onDrag = { change: PointerInputChange, drag: Offset ->
            change.consume()

            // Add drag distance to offset
            val newOffset = offsetState + drag.y

            // If within bounds change offset, otherwise determine where swap should happen
            if (newOffset in bounds.first..bounds.second) {
              offsetState = newOffset
            }
            else {
              // Positive when the drag went past the top bound (newOffset below min), negative
              // when it went past the bottom bound, since then min minus newOffset is less than
              // min, which is at most 0.
              val offsetFromIndexTop = bounds.first - newOffset

              // If drag offset from top index is negative, offset more than current index down
              if ((offsetFromIndexTop < 0 && currentItemIndex >= currentItemCount - 1) || (offsetFromIndexTop > 0 && currentItemIndex <= 0)) {
                // The last item has no neighbour below, and the first none above, to move past.
              }
              else if (offsetFromIndexTop < 0) {
                // Subtract the next items height from the offset amount
                val newIndex = (currentItemIndex + 1).coerceAtMost(currentItemCount - 1)
                val heightToAddToOffset = lazyListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == newIndex }
                  ?.size
                  ?.let { -(it + lazyListState.layoutInfo.mainAxisItemSpacing) }
                  ?: 0

                // Update offset and move item
                offsetState += heightToAddToOffset
                // After the move this item sits one index lower, and the offset was lowered by the
                // neighbour's height plus spacing so it stays under the pointer. Bounds are
                // recomputed for the new index; the layout info still shows the old order, so the
                // range above is the neighbour just passed.
                currentOnItemMoved(currentItemIndex, newIndex)
                val newBounds = calculateDragBounds(newIndex)
                bounds = (if (heightToAddToOffset != 0) heightToAddToOffset.toFloat() else newBounds.first) to newBounds.second
              }
              else {
                // Add the previous items height to the offset amount
                val newIndex = (currentItemIndex - 1).coerceAtLeast(0)
                val heightToAddToOffset = lazyListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == newIndex }
                  ?.size
                  ?.let { it + lazyListState.layoutInfo.mainAxisItemSpacing }
                  ?: 0

                // Update offset and move item
                offsetState += heightToAddToOffset
                // Mirrors the downward case: the offset is raised by the neighbour's height plus
                // spacing. If the neighbour is not visible, the offset is left unchanged but the
                // move still happens. The range below is the neighbour just passed.
                currentOnItemMoved(currentItemIndex, newIndex)
                val newBounds = calculateDragBounds(newIndex)
                bounds = newBounds.first to (if (heightToAddToOffset != 0) heightToAddToOffset.toFloat() else newBounds.second)
              }
            }
          })
      } // end pointerInput
  }
}
