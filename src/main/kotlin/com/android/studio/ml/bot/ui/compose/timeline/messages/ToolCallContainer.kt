/*
 * Draws a tool call's box with the timeline's tool border colour and corner size, and pads its
 * content by padding, 8 dp on each side unless given.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi

/** The outlined box that a tool call's content sits in. */
@Composable
fun ToolCallContainer(modifier: Modifier = Modifier, padding: PaddingValues = PaddingValues(8.dp), content: @Composable () -> Unit) {
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  // The border is applied before the padding, so the padding lies inside the border.
  Box(modifier.border(1.dp, tool.borderColor, RoundedCornerShape(tool.cornerSize)).padding(padding)) { content() }
}
