/*
 * Draws a rounded, bordered, filled and padded box and composes the caller's content inside it
 * under a given content color, with each look setting defaulting to the StudioBotComposeUi
 * RoundedCornerBox values.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.LocalContentColor

@Composable
fun RoundedCornerBox(
  modifier: Modifier = Modifier,
  contentColor: Color = StudioBotComposeUi.RoundedCornerBox.foreground,
  borderColor: Color = StudioBotComposeUi.RoundedCornerBox.border,
  borderWidth: Dp = StudioBotComposeUi.RoundedCornerBox.borderWidth,
  cornerSize: CornerSize = StudioBotComposeUi.RoundedCornerBox.cornerSize,
  backgroundColor: Color = StudioBotComposeUi.RoundedCornerBox.background,
  padding: PaddingValues = StudioBotComposeUi.RoundedCornerBox.padding,
  contentAlignment: Alignment = Alignment.TopStart,
  content: @Composable () -> Unit,
) {
  // A single shape serves the border, the background and the clip so their outlines match; the one
  // cornerSize rounds all four corners alike.
  val roundedCornerShape = RoundedCornerShape(cornerSize)

  // The caller's modifier comes first, so its size or outer spacing sits outside the border;
  // padding comes last, so content is inset inside the clipped shape.
  Box(
    modifier = modifier
      .border(borderWidth, borderColor, roundedCornerShape)
      .background(backgroundColor, roundedCornerShape)
      .clip(roundedCornerShape)
      .padding(padding),
    contentAlignment = contentAlignment
  ) {
    // Children that read LocalContentColor, such as Jewel text, pick up contentColor here without
    // having it passed to them.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
      content()
    }
  }
}
