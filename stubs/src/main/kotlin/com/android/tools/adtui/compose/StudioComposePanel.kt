// Stand-in for the Android IDE's Compose panel (com.android.tools.adtui.compose.StudioComposePanel): a
// Swing component that shows Compose content in the IDE's theme.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.BorderLayout
import javax.swing.JPanel
import org.jetbrains.jewel.foundation.theme.JewelTheme

class StudioComposePanel(content: @Composable () -> Unit) : JPanel(BorderLayout()) {
  init {
    add(ComposePanel().apply { setContent { JewelTheme { content() } } }, BorderLayout.CENTER)
  }
}
