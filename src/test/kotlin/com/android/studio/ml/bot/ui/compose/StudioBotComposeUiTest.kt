/*
 * Checks that StudioBotComposeUi prefers values set in UIManager theme keys over its fixed
 * defaults. successColor renders a tiny offscreen Compose scene under forced light or dark mode
 * and captures the colour the composable reads.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.use
import javax.swing.UIManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode

class StudioBotComposeUiTest {
  /**
   * Lists every key a test may set, so resetTheme can clear them all after each test and none
   * leaks into the next.
   */
  private val keys = listOf("QueryBar.minTextAreaHeight", "ColorPalette.Green6", "Status.success.backgroundColor")

  @AfterTest
  fun resetTheme() = keys.forEach { UIManager.put(it, null) }

  @Test
  fun `a size set by the theme wins over the fixed default`() {
    // With no key set, the fixed default of 50 dp applies.
    assertEquals(50.dp, StudioBotComposeUi.Timeline.QueryBox.minTextAreaHeight())
    // A plain integer from the theme is read as dp.
    UIManager.put("QueryBar.minTextAreaHeight", 80)
    assertEquals(80.dp, StudioBotComposeUi.Timeline.QueryBox.minTextAreaHeight())
  }

  private fun successColor(dark: Boolean): Color {
    // The composition writes into this variable. It stays Unspecified if the content never
    // composes.
    var color = Color.Unspecified
    ImageComposeScene(10, 10).use { scene ->
      scene.setContent { OverrideDarkMode(dark) { color = StudioBotComposeUi.Status.success } }
      // Rendering runs the composition, which assigns the colour before the scene is closed.
      scene.render()
    }
    return color
  }

  @Test
  fun `a colour comes from its own key, then the palette key, then the fixed colour of the theme's brightness`() {
    // With no keys set, light and dark each get their own fixed colour.
    assertEquals(Color(0xFF55A76A.toInt()), successColor(dark = false))
    assertEquals(Color(0xFF57965C.toInt()), successColor(dark = true))
    // A palette key overrides the fixed colour.
    UIManager.put("ColorPalette.Green6", java.awt.Color(1, 2, 3))
    assertEquals(Color(1, 2, 3), successColor(dark = false))
    // The status's own key beats the palette key, which is still set, in dark mode too.
    UIManager.put("Status.success.backgroundColor", java.awt.Color(4, 5, 6))
    assertEquals(Color(4, 5, 6), successColor(dark = true))
  }
}
