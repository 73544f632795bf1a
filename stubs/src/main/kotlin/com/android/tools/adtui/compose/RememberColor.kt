// Stand-in for the Android IDE's themed colour lookup (com.android.tools.adtui.compose.rememberColor): the look and
// feel's colour of the key, else of the theme variant's palette key, else the variant's default.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import javax.swing.UIManager
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun rememberColor(key: String, darkKey: String?, darkDefault: Color, lightKey: String?, lightDefault: Color): Color {
  val isDark = JewelTheme.isDark
  return remember(isDark) {
    val found = UIManager.getColor(key) ?: (if (isDark) darkKey else lightKey)?.let { UIManager.getColor(it) }
    found?.let { Color(it.rgb) } ?: if (isDark) darkDefault else lightDefault
  }
}
