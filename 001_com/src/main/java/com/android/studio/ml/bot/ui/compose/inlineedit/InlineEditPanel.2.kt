package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapUtil

import javax.swing.KeyStroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

// Shows the agent's markdown output in a bordered, scrollable box; nothing is shown while it is blank.
@Composable
private fun AgentOutputArea(
  agentOutput: String,
  controller: InlineEditController,
) {
  if (agentOutput.isBlank()) return

  Column(
    modifier =
      Modifier.fillMaxWidth()
        .padding(vertical = 8.dp)
        .border(
          1.dp,
          JewelTheme.globalColors.borders.normal,
          RoundedCornerShape(4.dp),
        )
        .background(
          JewelTheme.globalColors.panelBackground,
          RoundedCornerShape(4.dp),
        )
        .padding(8.dp)
        .heightIn(max = 200.dp)
        .verticalScroll(rememberScrollState()),
  ) {
    // remember keyed on controller keeps the same onUrlClick reference across recompositions, so
    // Markdown is not recomposed just because a new method reference was created.
    Markdown(
      markdown = agentOutput,
      onUrlClick = remember(controller) { controller::openUrl },
    )
  }
}

/**
 * Computed once when the file is initialised, so a keymap change made later is not reflected in
 * the tooltip text.
 */
private val submitHotkeyText =
  KeymapUtil.getShortcutText(
    KeyboardShortcut(
      KeyStroke.getKeyStroke("ENTER"),
      null,
    )
  )

/**
 * Anchors the tooltip's top centre to the button's top centre and moves it 4.dp upward, so it sits
 * above the button; both the submit and stop buttons share it.
 */
private val aboveComponentTooltipPlacement =
  TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopCenter,
    offset = DpOffset(0.dp, -4.dp),
  )

@Composable
private fun SubmitButton(
  controller: InlineEditController,
  canSubmitQuery: () -> Boolean,
) {
  // The label is followed by the shortcut text in the theme's info colour, for example "<label>
  // Enter".
  val submitButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
    append(" ")
    withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
      append(submitHotkeyText)
    }
  }

  Tooltip(
    tooltip = { Text(submitButtonText) },
    tooltipPlacement = aboveComponentTooltipPlacement,
  ) {
    IconButton(
      modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
      onClick = { controller.submitRequest() },
      enabled = canSubmitQuery(),
    ) {
      Icon("/icons/general/send.svg", null, ContentDescription("SubmitButton"))
    }
  }
}

@Composable
private fun StopButton(controller: InlineEditController) {
  val stopButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
    append(" ")
    withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
      // A literal, unlike the submit shortcut, so it does not follow the keymap.
      append("Esc")
    }
  }

  Tooltip(
    tooltip = { Text(stopButtonText) },
    tooltipPlacement = aboveComponentTooltipPlacement,
  ) {
    IconButton(
      modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
      onClick = { controller.stopAgent(declined = false) },
    ) {
      Icon(
        "/icons/general/stop.svg",
        null,
        ContentDescription("StopButton"),
      )
    }
  }
}
