/*
 * Builds the link style of tool call cards from the theme's link style and the cards' text colour.
 */
package com.android.studio.ml.bot.ui.compose.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.theme.linkStyle

/** The style of links in tool call cards: the theme's links in the cards' text colour. */
@Composable
fun rememberToolLinkStyle(): State<LinkStyle> {
  val base = JewelTheme.linkStyle
  val color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  // All six link states get the card's text colour, while metrics, icons and underline come from
  // the theme; the state is rebuilt only when the theme's style or the colour changes.
  return remember(base, color) { mutableStateOf(LinkStyle(LinkColors(color, color, color, color, color, color), base.metrics, base.icons, base.underlineBehavior)) }
}
