/*
 * Adapts Jewel's popup hook so that both Popup overloads forward the position provider,
 * properties, dismiss and key callbacks, and content unchanged to PremeasuredPopup, giving the
 * same popup whichever overload a caller picks.
 */
package com.google.studiobot.host.trajectory

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import java.awt.Shape
import org.jetbrains.jewel.ui.component.PopupRenderer

/**
 * A [PopupRenderer] that shows every popup through [PremeasuredPopup]. `cornerSize` and `windowShape`
 * are not used.
 */
object PremeasuredPopupRenderer : PopupRenderer {
  /**
   * The interface still declares this deprecated overload, so it must be overridden; the
   * suppression silences the warning for overriding a deprecated member.
   */
  @Suppress("OVERRIDE_DEPRECATION")
  @Deprecated(message = "Please use the overload with windowShape.")
  @Composable
  override fun Popup(
    popupPositionProvider: PopupPositionProvider,
    properties: PopupProperties,
    onDismissRequest: (() -> Unit)?,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
    cornerSize: CornerSize,
    content: @Composable () -> Unit,
  ) {
    PremeasuredPopup(popupPositionProvider, properties, onDismissRequest, onPreviewKeyEvent, onKeyEvent, content)
  }

  /**
   * The current overload: it adds windowShape, which is accepted but ignored, so its forwarding
   * call matches the deprecated one.
   */
  @Composable
  override fun Popup(
    popupPositionProvider: PopupPositionProvider,
    properties: PopupProperties,
    onDismissRequest: (() -> Unit)?,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
    cornerSize: CornerSize,
    windowShape: ((IntSize) -> Shape?)?,
    content: @Composable () -> Unit,
  ) {
    PremeasuredPopup(popupPositionProvider, properties, onDismissRequest, onPreviewKeyEvent, onKeyEvent, content)
  }
}
