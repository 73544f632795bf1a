/*
 * Renders the details pane for one skill, with a fixed header above a scrollable body.
 * SkillDetails is the entry point: it hands the node and callbacks to SkillHeader and
 * SkillContent. SkillHeader shows the name, an enable switch, an optional uninstall button, an
 * optional author line and the scope picker built by ScopeDropdown. ScopeDropdown draws each
 * option through ScopeDropdownItem. The only state these functions create is the remembered scroll
 * position. Every user action goes out through a callback, and the switch, checkboxes and radio
 * buttons change only when the caller passes in an updated node.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import com.android.studio.ml.bot.skills.ui.state.SkillScopeDropdownUiState
import com.android.studio.ml.bot.skills.ui.state.SkillScopeOptionUiState
import com.android.studio.ml.bot.skills.ui.state.SkillScopeType
import com.google.studiobot.ui.MarkdownUiState
import com.google.studiobot.ui.components.BotToggleSwitch
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.RadioButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun SkillDetails(
  node: SkillNode,
  markdownContent: MarkdownUiState?,
  onToggleSkill: () -> Unit,
  modifier: Modifier = Modifier,
  onSelectScopeOption: (SkillScopeType) -> Unit = {},
  onUninstallSkill: () -> Unit = {},
) {
  // The scroll state is created here and passed to SkillContent, so only the body scrolls and the
  // header stays in place.
  val scrollState = rememberScrollState()

  Column(
    modifier =
      modifier
        .testTag("skills.details.root")
        .fillMaxSize()
        .padding(top = 20.dp)
  ) {
    SkillHeader(
      node = node,
      onToggleSkill = onToggleSkill,
      onSelectScopeOption = onSelectScopeOption,
      onUninstallSkill = onUninstallSkill,
    )

    Spacer(Modifier.height(22.dp))

    // weight(1f) limits the scrolling column to the height left after the header and the 22dp
    // spacer. This lets long content scroll inside the pane instead of running past it.
    SkillContent(
      description = node.description,
      markdownContent = markdownContent,
      scrollState = scrollState,
      modifier = Modifier.weight(1f),
    )
  }
}

@Composable
private fun SkillHeader(
  node: SkillNode,
  onToggleSkill: () -> Unit,
  onSelectScopeOption: (SkillScopeType) -> Unit,
  onUninstallSkill: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier.padding(16.dp)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Giving the name weight(1f) makes it take the leftover width, so a long name wraps and the
      // switch and uninstall button stay at the right edge.
      Text(
        text = node.name,
        modifier = Modifier.weight(1f),
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
      )

      Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The tooltip names the action the switch will perform, so it is the opposite of the
        // current state. An enabled skill shows the disable text.
        val toggleTooltipText =
          if (node.isEnabled) {
            SmlBundle.message("sml.studiobot.skills.header.disable.button")
          } else {
            SmlBundle.message("sml.studiobot.skills.header.enable.button")
          }

        Tooltip(tooltip = { Text(toggleTooltipText) }) {
          // The new checked value is ignored and only onToggleSkill is called. The switch keeps
          // showing node.isEnabled until the caller supplies a node with the changed flag.
          BotToggleSwitch(
            checked = node.isEnabled,
            onCheckedChange = { onToggleSkill() },
            modifier = Modifier.testTag("skills.details.toggleSwitch"),
          )
        }

        // The uninstall button appears only when node.canUninstall is true. Its tooltip text
        // doubles as the icon's content description.
        if (node.canUninstall) {
          val uninstallText = SmlBundle.message("sml.studiobot.skills.header.uninstall.button")

          Tooltip(tooltip = { Text(uninstallText) }) {
            IconButton(
              onClick = onUninstallSkill,
              modifier = Modifier.testTag("skills.details.uninstallButton"),
            ) {
              Icon(
                key = AllIconsKeys.Actions.Uninstall,
                contentDescription = uninstallText,
              )
            }
          }
        }
      }
    }

    // The spacer sits inside the let, so a null author removes both the gap and the text.
    node.author?.let { author ->
      Spacer(Modifier.height(10.dp))

      Text(
        text = author,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
      )
    }

    Spacer(Modifier.height(10.dp))

    ScopeDropdown(
      dropdownState = node.scopeDropdown,
      onSelectScopeOption = onSelectScopeOption,
    )
  }
}

@Composable
private fun SkillContent(
  description: String,
  markdownContent: MarkdownUiState?,
  scrollState: ScrollState,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .verticalScroll(scrollState)
        .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
  ) {
    // The heading and text appear only when the description has a non-whitespace character. An
    // empty or all-space description hides both.
    if (description.isNotBlank()) {
      Text(
        text = SmlBundle.message("sml.studiobot.skills.details.description.title"),
        modifier =
          Modifier.padding(bottom = 16.dp)
            .testTag("skills.details.descriptionTitle"),
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
      )

      Text(
        text = description,
        modifier =
          Modifier.padding(bottom = 12.dp)
            .testTag("skills.details.descriptionText"),
        fontSize = 13.sp,
        lineHeight = 18.sp,
      )
    }

    // Markdown follows the description in the same scrolling column. Null markdown state adds
    // nothing.
    markdownContent?.let {
      StudioBotMarkdown(
        markdownUiState = it,
      )
    }
  }
}

@Composable
private fun ScopeDropdown(
  dropdownState: SkillScopeDropdownUiState,
  onSelectScopeOption: (SkillScopeType) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Every option is passed with selected = false, so the menu row itself never shows a selection.
  // The checkbox or radio button inside the item shows it instead. Both the row click and the
  // inner control call onSelectScopeOption with the same option.type. A disabled option disables
  // the row and its control. A warning, when present, is added after the options as a passive,
  // non-clickable item.
  Dropdown(
    modifier = modifier.testTag("skills.details.scopeDropdown"),
    menuModifier = Modifier.width(256.dp),
    menuContent = {
      dropdownState.options.forEach { option ->
        selectableItem(
          selected = false,
          onClick = { onSelectScopeOption(option.type) },
          enabled = option.isEnabled,
        ) {
          ScopeDropdownItem(
            option = option,
            isMultiScope = dropdownState.isMultiScope,
            onSelect = { onSelectScopeOption(option.type) },
          )
        }
      }

      dropdownState.warningMessage?.let { warningMessage ->
        passiveItem {
          // The two paddings add up: the outer 8dp top and the inner 6dp vertical give 14dp above
          // the text and 6dp below, with 20dp on each side.
          Box(
            modifier =
              Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
          ) {
            Text(
              text = warningMessage,
              color = JewelTheme.globalColors.text.normal,
              fontSize = 13.sp,
              lineHeight = 16.sp,
            )
          }
        }
      }
    },
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The collapsed dropdown shows a warning icon before the label only in multi-scope mode. The
      // selected scope text follows after a 4dp gap.
      if (dropdownState.isMultiScope) {
        Icon(
          key = AllIconsKeys.General.Warning,
          contentDescription = SmlBundle.message("sml.studiobot.skills.scope.warning.icon"),
          modifier = Modifier.padding(end = 4.dp),
        )
      }
      Text(
        text = SmlBundle.message("sml.studiobot.skills.scope.label"),
        color = JewelTheme.globalColors.text.info,
        fontSize = 13.sp,
        lineHeight = 16.sp,
      )
      Spacer(Modifier.width(4.dp))
      Text(
        text = dropdownState.selectedScopeText,
        fontSize = 13.sp,
        lineHeight = 16.sp,
      )
    }
  }
}

@Composable
private fun ScopeDropdownItem(
  option: SkillScopeOptionUiState,
  isMultiScope: Boolean,
  modifier: Modifier = Modifier,
  onSelect: () -> Unit = {},
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Multi-scope options use checkboxes and single-scope options use radio buttons. Both call
    // onSelect, which ScopeDropdown maps to onSelectScopeOption(option.type). Whether that adds,
    // removes or replaces a scope is left to the caller.
    if (isMultiScope) {
      Checkbox(
        checked = option.isSelected,
        onCheckedChange = { onSelect() },
        enabled = option.isEnabled,
      )
    } else {
      RadioButton(
        selected = option.isSelected,
        onClick = onSelect,
        enabled = option.isEnabled,
      )
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(
        text = option.title,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
      )
      // The description color follows option.isEnabled: the info color for enabled options and the
      // disabled color otherwise. A null description adds no second line.
      option.description?.let { description ->
        Text(
          text = description,
          color =
            if (option.isEnabled) {
              JewelTheme.globalColors.text.info
            } else {
              JewelTheme.globalColors.text.disabled
            },
          fontSize = 12.sp,
          lineHeight = 16.sp,
        )
      }
    }
  }
}
