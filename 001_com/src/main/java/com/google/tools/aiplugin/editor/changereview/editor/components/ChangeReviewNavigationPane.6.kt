package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

// Draws a file status badge as a small rounded chip with an optional tooltip.
@OptIn(org.jetbrains.jewel.foundation.ExperimentalJewelApi::class)
@Composable
fun FileStatusBadge(
        letter: String,
        badgeColor: Color,
        modifier: Modifier = Modifier,
        contentDescription: String? = null,
        tooltipText: String? = null,
) {
  val chipShape = RoundedCornerShape(3.dp)
  // The panel background colour makes the letter read as cut out of the chip.
  val textColor = JewelTheme.globalColors.panelBackground
  // The tooltip text, when present, takes precedence for accessibility.
  val effectiveContentDescription = tooltipText ?: contentDescription

  // One lambda keeps the tooltip and plain branches drawing the same 16dp chip with the caller's
  // modifier.
  val badgeContent: @Composable () -> Unit = {
    Box(
            modifier = modifier.size(16.dp).clip(chipShape).background(badgeColor).let {
              // Semantics are added only when a description exists, so with both texts null the
              // chip sets no content description.
              if (effectiveContentDescription != null) {
                it.semantics { this.contentDescription = effectiveContentDescription!! }
              } else {
                it
              }
            },
            contentAlignment = Alignment.Center
    ) { Text(letter, color = textColor, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
  }

  // Without tooltipText there is no Tooltip wrapper, and contentDescription is the only label.
  if (tooltipText != null) {
    org.jetbrains.jewel.ui.component.Tooltip(tooltip = { Text(text = tooltipText) }) {
      badgeContent()
    }
  } else {
    badgeContent()
  }
}
