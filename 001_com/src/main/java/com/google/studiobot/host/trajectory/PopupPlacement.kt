package com.google.studiobot.host.trajectory

import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import com.android.studio.ml.bot.ui.compose.displaySize
import com.android.studio.ml.bot.ui.compose.relativeToDisplay
import com.android.studio.ml.bot.ui.compose.toScreenPoint
import java.awt.Component
import java.awt.Point

/**
 * Popup-placement core: resolves a popup's content size and its anchor (in the owner's compose-root
 * coordinates) through a [PopupPositionProvider] into a **screen-space** [Point].
 *
 * - Anchor: compose-root rect ⇒ display ⇒ screen.
 * - Bounds: the owner's display size.
 */
internal class PopupPlacement(
  private val owner: Component,
  private val layoutDirection: LayoutDirection,
  private val positionProvider: () -> PopupPositionProvider,
) {
  /**
   * @return the popup's top-left in screen coordinates, or `null` while the owner is not showing.
   */
  fun locationFor(anchorInRoot: IntRect, contentSize: IntSize): Point? {
    // Screen coordinates can only be resolved for a displayed component, so an unshown owner
    // yields no placement.
    if (!owner.isShowing) return null
    // The provider works in display space, so the anchor and bounds passed to it must both be
    // display-relative before converting back to screen.
    val anchorOnDisplay = anchorInRoot.relativeToDisplay(owner)
    val topLeftOnDisplay =
      positionProvider()
        .calculatePosition(anchorOnDisplay, owner.displaySize(), layoutDirection, contentSize)
    return topLeftOnDisplay.toScreenPoint(owner)
  }
}
