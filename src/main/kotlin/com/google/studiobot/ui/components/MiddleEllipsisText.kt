package com.google.studiobot.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.ui.component.Text

/** One line of [text] that, when too long, keeps its start and end and drops the middle ([shrinkWidth]: it may shrink for the text beside it, as any one-line text here does). */
@Composable
fun MiddleEllipsisText(text: String, modifier: Modifier = Modifier, style: TextStyle, color: Color = Color.Unspecified, shrinkWidth: Boolean = false) {
  Text(text, modifier, color = color, style = style, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
}
