// Stand-in for the Android IDE's lingering tooltip (com.android.tools.adtui.compose.LingeringTooltip):
// a tooltip with [text] over the content the caller draws.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun LingeringTooltip(text: String, content: @Composable (content: @Composable () -> Unit) -> Unit) {
  Tooltip(tooltip = { Text(text) }) { content { Icon(AllIconsKeys.General.Note, "Help") } }
}
