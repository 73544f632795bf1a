/*
 * Renders a collapsed CollapsingHeightColumn with a 300 dp limit around a full-width box of a
 * given height, and records whether it reports it can expand and whether it composes its bottom
 * bar. Density(1f) makes one dp one pixel, and the 1000-pixel scene fits the tallest content.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.use
import kotlin.test.Test
import kotlin.test.assertEquals

class CollapsingHeightColumnTest {
  /** Whether the column reported it can expand, and whether it showed its bottom bar. */
  private fun show(contentHeight: Int): Pair<Boolean?, Boolean> {
    // Stays null if onExpandableChange is never called.
    var expandable: Boolean? = null
    // Becomes true only if the column composes bottomBar.
    var barShown = false
    ImageComposeScene(200, 1000, Density(1f)).use { scene ->
      scene.setContent {
        CollapsingHeightColumn(
          expanded = false,
          scrimColor = Color.White,
          maxCollapsedHeight = 300.dp,
          onExpandableChange = { expandable = it },
          bottomBar = { barShown = true },
        ) {
          Box(Modifier.fillMaxWidth().height(contentHeight.dp))
        }
      }
      // Renders three frames 16 ms apart, with times given in nanoseconds, so changes the column
      // makes after measuring appear in a later frame.
      repeat(3) { scene.render(it * 16_000_000L) }
    }
    return expandable to barShown
  }

  @Test
  fun `content taller than the collapsed height can expand and shows the bottom bar`() {
    // 500 dp exceeds the 300 dp limit, so the column can expand and shows the bar; 200 dp fits, so
    // it reports false and shows no bar.
    assertEquals(true to true, show(500))
    assertEquals(false to false, show(200))
  }
}
