/*
 * Supports popups of the trajectory view. A holder lets key handlers reach the focus and input
 * mode managers of the popup's content, and a position provider keeps a popup inside given window
 * bounds.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** The focus and input mode services of a popup's own content, for its key handlers. */
internal class PopupFocusServices {
  /**
   * Both managers stay null until the popup's content stores its own here.
   */
  var focusManager: FocusManager? = null
  var inputModeManager: InputModeManager? = null
}

/**
 * Places a popup below its anchor (above it when there is no room below), aligned by [alignment]
 * and moved by [offset], then shifted into the window bounds that [getWindowBounds] gives, if any.
 */
internal class WindowBoundedPositionProvider(
  private val alignment: Alignment.Horizontal,
  private val offset: DpOffset,
  private val contentMargin: PaddingValues,
  private val density: Density,
  private val getWindowBounds: () -> IntRect?,
) : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val dx = with(density) { offset.x.roundToPx() }
    val dy = with(density) { offset.y.roundToPx() }
    // Example, left to right: End alignment with an anchor 100 wide and a popup 60 wide puts the
    // popup 40 px right of the anchor's left, before dx.
    val x = anchorBounds.left + alignment.align(popupContentSize.width, anchorBounds.width, layoutDirection) + dx
    val below = anchorBounds.bottom + dy
    // Flips above when the popup would pass the window's bottom, mirroring the gap. Example:
    // anchor top 500 and bottom 520, dy 4, popup height 200 and window 600 give 524 + 200 > 600,
    // so y is 296.
    val y = if (below + popupContentSize.height > windowSize.height) anchorBounds.top - popupContentSize.height - dy else below
    val bounds = getWindowBounds() ?: IntRect(0, 0, windowSize.width, windowSize.height)
    val placed = IntRect(IntOffset(x, y), popupContentSize).constrainedIn(bounds)
    return IntOffset(placed.left, placed.top)
  }
}
