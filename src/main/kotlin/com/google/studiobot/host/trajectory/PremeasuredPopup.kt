/*
 * Hosts Compose popup content in a Swing window owned by the owner's window. An empty Box records
 * where the popup's parent lies; once that is known, the window is packed to its content,
 * converted to pixels, placed and shown. The panel and window are created once and disposed when
 * the popup leaves composition.
 */
package com.google.studiobot.host.trajectory

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.intellij.ui.scale.JBUIScale
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JWindow
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import org.jetbrains.jewel.foundation.LocalComponent
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * A popup in a window of its own, so it shows over the Swing components that a Compose popup
 * cannot cover (such as an embedded editor). Its content is measured first, then the window is
 * placed by [positionProvider] next to the popup's parent and shown; losing focus dismisses it.
 */
@Composable
internal fun PremeasuredPopup(
  positionProvider: PopupPositionProvider,
  properties: PopupProperties,
  onDismissRequest: (() -> Unit)?,
  onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
  onKeyEvent: ((KeyEvent) -> Boolean)?,
  content: @Composable () -> Unit,
) {
  val owner = LocalComponent.current
  val layoutDirection = LocalLayoutDirection.current
  // Null until the first layout; each new value reruns the placement effect below.
  var anchor by remember { mutableStateOf<IntRect?>(null) }
  // The panel content and the focus listener are set up only once, so they read these holders to
  // reach the latest content and dismiss callback.
  val currentContent by rememberUpdatedState(content)
  val currentDismiss by rememberUpdatedState(onDismissRequest)
  // Draws nothing; only the parent's bounds in the root are read, rounded to whole pixels.
  Box(Modifier.onGloballyPositioned { anchor = it.parentLayoutCoordinates?.boundsInRoot()?.roundToIntRect() })
  // Remembered, so recomposition keeps the same panel and window.
  val panel = remember { ComposePanel() }
  val window = remember { JWindow(SwingUtilities.getWindowAncestor(owner)) }
  // Keyed on the remembered window, so it runs once; leaving composition disposes the window.
  DisposableEffect(window) {
    panel.setContent {
      JewelTheme {
        // Content inside the popup sees the panel, not the owner, as its component.
        CompositionLocalProvider(LocalComponent provides panel) {
          // With no handler, false lets the key event carry on.
          Box(Modifier.onPreviewKeyEvent { onPreviewKeyEvent?.invoke(it) ?: false }.onKeyEvent { onKeyEvent?.invoke(it) ?: false }) { currentContent() }
        }
      }
    }
    window.contentPane.add(panel)
    window.focusableWindowState = properties.focusable
    window.addWindowFocusListener(object : WindowAdapter() {
      override fun windowLostFocus(e: WindowEvent) {
        // Losing window focus stands for a click outside; without dismissOnClickOutside, nothing
        // happens.
        if (properties.dismissOnClickOutside) currentDismiss?.invoke()
      }
    })
    onDispose { window.dispose() }
  }
  LaunchedEffect(anchor) {
    val anchorInRoot = anchor ?: return@LaunchedEffect
    // Sizes the window to its content's preferred size, which placement needs.
    window.pack()
    val scale = JBUIScale.sysScale(owner)
    // Converts the window's size to device pixels, the unit of the anchor: a 200×100 window at
    // scale 2 becomes 400×200.
    val size = IntSize((window.width * scale).roundToInt(), (window.height * scale).roundToInt())
    // A null location leaves the window hidden.
    PopupPlacement(owner, layoutDirection) { positionProvider }.locationFor(anchorInRoot, size)?.let {
      window.location = it
      // Shown only after it has been moved, so it never appears at its old position.
      window.isVisible = true
    }
  }
}
