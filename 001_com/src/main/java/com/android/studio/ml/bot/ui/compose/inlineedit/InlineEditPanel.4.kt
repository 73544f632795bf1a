package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

// This file shows part of the InlineEditPanel file: the error panel and the button
// style helpers. The members used here that other parts declare:
//   @Composable private fun SubmitButton(controller: InlineEditController, canSubmitQuery: () -> Boolean)
//   @Composable private fun ProgressPanel(controller: InlineEditController)

/** Places tooltips above the component they belong to. */
@OptIn(ExperimentalFoundationApi::class)
private val aboveComponentTooltipPlacement =
  TooltipPlacement.ComponentRect(anchor = Alignment.TopCenter, alignment = Alignment.TopCenter)

/** Side panel showing an error message with actions to continue in chat or submit again */
@Composable
private fun ErrorPanel(
  errorMessage: String,
  isGenerating: Boolean,
  controller: InlineEditController,
  canSubmitQuery: () -> Boolean,
) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Decorative icon; the message text beside it carries the meaning, so no content description
    // is given.
    Icon(key = SmlIconsCompose.error, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))

    // The tooltip repeats the full message because the weighted text can be cut off; fill = false
    // lets the text take only the width it needs while still yielding space to the buttons.
    Tooltip(
      tooltip = { Text(errorMessage) },
      modifier = Modifier.weight(weight = 1f, fill = false),
      tooltipPlacement = aboveComponentTooltipPlacement,
    ) {
      Text(errorMessage)
    }

    Spacer(Modifier.width(8.dp))

    // While generating, the progress panel replaces both actions, so the user cannot continue in
    // chat or resubmit until generation ends.
    if (isGenerating) {
      ProgressPanel(controller)
    } else {
      // Remembered per controller so the button gets the same lambda across recompositions and is
      // not recomposed just because a new handler was created.
      val openConversationHandler = remember(controller) { { controller.openConversationInChatWindow() } }
      OutlinedButton(onClick = openConversationHandler, modifier = Modifier.height(24.dp), ) {
        Text("Continue in chat")
      }
      Spacer(Modifier.width(8.dp))
      SubmitButton(controller, canSubmitQuery)
    }
  }
}

@Composable
fun rememberStopButtonStyle(): ButtonStyle {
  val base = JewelTheme.defaultButtonStyle

  val background = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val backgroundHover = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val border = StudioBotComposeUi.Timeline.QueryBox.StopButton.border

  // Keyed on the theme style and the three colors so a theme change rebuilds the style, while
  // ordinary recompositions reuse it.
  return remember(base, background, backgroundHover, border) {
    val colors =
      ButtonColors(
        background = SolidColor(background),
        backgroundDisabled = base.colors.borderDisabled,
        backgroundFocused = SolidColor(backgroundHover),
        backgroundPressed = SolidColor(backgroundHover),
        backgroundHovered = SolidColor(backgroundHover),
        content = base.colors.content,
        contentDisabled = base.colors.contentDisabled,
        contentFocused = base.colors.contentFocused,
        contentPressed = base.colors.contentPressed,
        contentHovered = base.colors.contentHovered,
        border = SolidColor(border),
        borderDisabled = base.colors.borderDisabled,
        borderFocused = SolidColor(border),
        borderPressed = SolidColor(border),
        borderHovered = SolidColor(border),
      )

    ButtonStyle(
      colors,
      ButtonMetrics(
        base.metrics.cornerSize,
        base.metrics.padding,
        base.metrics.minSize.copy(width = 40.dp),
        base.metrics.borderWidth,
        base.metrics.focusOutlineExpand,
      ),
      base.focusOutlineAlignment,
    )
  }
}

@Composable
fun rememberSendButtonStyle(): ButtonStyle {
  val base = JewelTheme.defaultButtonStyle

  // Keyed on the theme style alone, since this style takes its colors unchanged from the default
  // button.
  return remember(base) {
    val colors = base.colors

    ButtonStyle(
      colors,
      ButtonMetrics(
        base.metrics.cornerSize,
        base.metrics.padding,
        base.metrics.minSize.copy(width = 40.dp),
        base.metrics.borderWidth,
        base.metrics.focusOutlineExpand,
      ),
      base.focusOutlineAlignment,
    )
  }
}
