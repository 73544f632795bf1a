/*
 * Collects the sizes, paddings and font sizes used to lay out tables. The corner size and both
 * font sizes are computed from the current theme, so they can only be read inside composable code.
 */
package com.android.studio.ml.onboarding.common.cloud

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Defines styling constants and defaults for tables.
 */
internal object TableTheme {
  // Column Layout Defaults
  val minColumnWidth = 120.dp
  val defaultColumnWidth = 350.dp
  val resizerWidth = 5.dp

  // Border & Spacing
  val borderRadius: CornerSize
    @Composable get() = StudioBotComposeUi.Onboarding.Box.cornerSize
  val headerPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
  val rowPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)

  // Typography
  val headerFontSize
    /**
     * Headers use 90% of the default font size, so a 13sp default gives 11.7sp.
     */
    @Composable get() = JewelTheme.defaultTextStyle.fontSize * 0.9

  val rowFontSize
    @Composable get() = JewelTheme.defaultTextStyle.fontSize
}
