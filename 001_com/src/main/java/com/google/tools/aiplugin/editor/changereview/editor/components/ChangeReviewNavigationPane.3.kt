package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

// A draggable vertical divider that shows a grip when hovered.
@Composable
fun PaneDivider(onDragAmount: (Float) -> Unit) {
  val dividerInteractionSource = remember { MutableInteractionSource() }
  val isDividerHovered by dividerInteractionSource.collectIsHoveredAsState()

  // The 10dp box is a wider hover and drag target around the thin divider line it centres.
  Box(
      modifier =
          Modifier.fillMaxHeight()
              .width(10.dp)
              .testTag("PaneDivider")
              .pointerHoverIcon(PointerIcon(Cursor(Cursor.W_RESIZE_CURSOR)))
              .pointerInput(Unit) {
                // Reports each incremental horizontal delta in pixels, not a running total, so the
                // caller must add it to the current pane width itself.
                detectHorizontalDragGestures { _, dragAmount -> onDragAmount(dragAmount) }
              }
              .hoverable(interactionSource = dividerInteractionSource),
      contentAlignment = Alignment.Center,
  ) {
    Divider(orientation = Orientation.Vertical, modifier = Modifier.fillMaxHeight())
    // The grip exists only while the pointer is over the 10dp box.
    if (isDividerHovered) {
      Column(
          modifier =
              Modifier.width(4.dp)
                  .height(40.dp)
                  .background(
                      color = JewelTheme.globalColors.text.info.copy(alpha = 0.8f),
                      shape = RoundedCornerShape(2.dp),
                  ),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Three 2dp dots, each followed by a 2dp spacer, make a 12dp stack centred in the 40dp
        // bar.
        repeat(3) {
          // Filling the dots with the panel background makes them look cut out of the grip bar.
          Box(
              modifier =
                  Modifier.width(2.dp)
                      .height(2.dp)
                      .background(
                          color = JewelTheme.globalColors.panelBackground,
                          shape = CircleShape,
                      )
          )
          Spacer(modifier = Modifier.height(2.dp))
        }
      }
    }
  }
}
