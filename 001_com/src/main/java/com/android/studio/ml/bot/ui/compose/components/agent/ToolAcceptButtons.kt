/*
 * Renders the approve and reject controls for an agent tool call, plus an optional auto-accept
 * button with an explanatory tooltip. ToolAcceptButtons lays the buttons out in a wrapping row and
 * gives each a test tag from the supplied AcceptVerbs. AutoAcceptTooltipContent builds the tooltip
 * body, choosing one of two sets of bundle strings from a registry flag. Callers own all the
 * callbacks, and neither function keeps any state.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun ToolAcceptButtons(
  onApprove: () -> Unit,
  onReject: () -> Unit,
  acceptVerbsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall.AcceptVerbs,
  modifier: Modifier = Modifier,
  onEnableAutoAccept: (() -> Unit)? = null,
) {
  // Excludes the button labels from any enclosing text selection, so selecting surrounding message
  // text does not pick them up.
  DisableSelection {
    // Buttons wrap onto a new line when space runs out, with 8dp between buttons and 5dp between
    // wrapped lines.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
      DefaultButton(onApprove, Modifier.testTag(acceptVerbsTag.acceptButton)) {
        Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.accept"))
      }
      OutlinedButton(
        onReject,
        Modifier.testTag(acceptVerbsTag.rejectButton),
      ) { Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.reject")) }

      // The auto-accept button appears only when a callback is given; with the default null, only
      // accept and reject are shown.
      if (onEnableAutoAccept != null) {
        Tooltip({
                  // The flag is read inside the tooltip content lambda, so it is evaluated only
                  // when that content composes, not when the row does.
                  val useNewAutoAcceptLanguage = Registry.get("google.gemini.language.enable.auto.accept").asBoolean()
                  AutoAcceptTooltipContent(useNewAutoAcceptLanguage)
                 },
               content = {
                 OutlinedButton(
                   onEnableAutoAccept,
                   Modifier.testTag(acceptVerbsTag.autoAcceptButton),
                 ) {
                   // The button label always uses the original key; only the tooltip text switches
                   // with the flag.
                   Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept"))
                 }
               },
        )
      }
    }
  }
}

@Composable
private fun AutoAcceptTooltipContent(useNewAutoAcceptLanguage: Boolean) {
  Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
    // Each of the three texts uses the ".new" key variant when the flag is true and the original
    // key otherwise; the first one acts as a semibold title.
    Text(if (useNewAutoAcceptLanguage) SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new") else SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept"),fontWeight = FontWeight.SemiBold)
    Text(if (useNewAutoAcceptLanguage) SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new.description1") else SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.description1"),color = JewelTheme.globalColors.text.info)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      Text(if (useNewAutoAcceptLanguage) SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new.description2") else SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.description2"),color = JewelTheme.globalColors.text.info)
      Spacer(Modifier.width(5.dp))
      // A null contentDescription marks the settings icon as decorative for accessibility
      // services.
      Icon(key = AllIconsKeys.General.Settings, contentDescription = null)
    }
  }
}
