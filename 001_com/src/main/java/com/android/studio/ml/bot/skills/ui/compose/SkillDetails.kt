/*
 * Builds the Compose details panel for one skill: a header with the name, an enable switch, an
 * optional uninstall or delete button, the author and a scope dropdown, followed by a scrollable
 * body with the description and optional markdown. SkillDetails stacks the header above the body
 * and passes each callback down to the private composable that uses it. The only state kept here
 * is the scroll position. Every displayed value is read from the SkillNode and its dropdown state,
 * and every user action only calls a caller-supplied callback, so the caller must supply an
 * updated node before any change shows on screen.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillManagementAction
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import com.android.studio.ml.bot.skills.ui.state.SkillScopeDropdownUiState
import com.android.studio.ml.bot.skills.ui.state.SkillScopeOptionUiState
import com.android.studio.ml.bot.skills.ui.state.SkillScopeType
import com.android.studio.ml.bot.ui.compose.components.BotToggleSwitch
import com.google.studiobot.ui.MarkdownUiState
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.RadioButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Renders the details panel for the selected skill.
 *
 * The root is a vertical column with the header at the top and the scrollable body taking the
 * remaining height.
 */
@Composable
internal fun SkillDetails(
  node: SkillNode,
  markdownContent: MarkdownUiState?,
  onToggleSkill: () -> Unit,
  modifier: Modifier = Modifier,
  onSelectScopeOption: (SkillScopeType) -> Unit = {},
  onUninstallSkill: () -> Unit = {},
) {
  // Remembered here and passed down so the offset survives recomposition of the body. It is not
  // keyed on node, so if another skill is shown while this composable stays in the composition,
  // the previous offset is kept.
  val scrollState: ScrollState = rememberScrollState()

  Column(
    modifier =
      modifier
        .testTag("skills.details.root")
        .fillMaxSize()
        .padding(top = 20.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    SkillHeader(
      node = node,
      onToggleSkill = onToggleSkill,
      onSelectScopeOption = onSelectScopeOption,
      onUninstallSkill = onUninstallSkill,
    )

    Spacer(modifier = Modifier.height(22.dp))

    // The weight gives the scroll container whatever height is left after the header and the 22dp
    // spacer, so only the body scrolls and the header stays fixed.
    SkillContent(
      description = node.description,
      markdownContent = markdownContent,
      scrollState = scrollState,
      modifier = Modifier.weight(1f),
    )
  }
}

/**
 * Lays out the title row, the optional author line and the scope dropdown, and forwards the
 * toggle, uninstall and scope callbacks unchanged.
 */
@Composable
private fun SkillHeader(
  node: SkillNode,
  onToggleSkill: () -> Unit,
  onSelectScopeOption: (SkillScopeType) -> Unit,
  onUninstallSkill: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier.padding(16.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // With fill = false the name takes only the width it needs, up to the space left beside the
      // controls, so a long name cannot push the switch out of the row.
      Text(
        text = node.name,
        modifier = Modifier.weight(1f, fill = false).semantics { heading() },
        style = JewelTheme.typography.h1TextStyle.copy(fontWeight = FontWeight.SemiBold),
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The tooltip names the action the switch would perform, so an enabled skill shows the
        // disable text and a disabled skill shows the enable text.
        val toggleTooltipText =
          if (node.isEnabled) {
            SmlBundle.message("sml.studiobot.skills.header.disable.button")
          } else {
            SmlBundle.message("sml.studiobot.skills.header.enable.button")
          }
        Tooltip(tooltip = { Text(toggleTooltipText) }) {
          // The new checked value is ignored and only onToggleSkill runs, so the switch moves only
          // after the caller supplies a node with a changed isEnabled.
          BotToggleSwitch(
            checked = node.isEnabled,
            onCheckedChange = { onToggleSkill() },
            modifier =
              Modifier.testTag("skills.details.toggleSwitch")
                .semantics { contentDescription = node.name },
          )
        }
        if (node.canUninstall) {
          // Custom skills get the DELETE action and tag, and other skills get UNINSTALL. Both call
          // the same onUninstallSkill, so the caller must tell the two cases apart from the node.
          val uninstallAction =
            if (node.isCustomSkill) SkillManagementAction.DELETE
            else SkillManagementAction.UNINSTALL
          val uninstallTestTag =
            if (node.isCustomSkill) "skills.details.deleteButton"
            else "skills.details.uninstallButton"
          SkillActionButton(
            action = uninstallAction,
            skillName = node.name,
            onClick = onUninstallSkill,
            testTag = uninstallTestTag,
          )
        }
      }
    }
    // The author line and its spacer appear only when author is non-null. An empty string still
    // produces a blank line with its spacing.
    node.author?.let { author ->
      Spacer(modifier = Modifier.height(10.dp))
      Text(
        text = author,
        style = JewelTheme.typography.medium.copy(fontWeight = FontWeight.Medium),
      )
    }
    Spacer(modifier = Modifier.height(10.dp))
    ScopeDropdown(dropdownState = node.scopeDropdown, onSelectScopeOption = onSelectScopeOption)
  }
}

/**
 * Shows the description section and the markdown inside the scroll container, with 16dp side
 * padding and 20dp at the bottom.
 */
@Composable
private fun SkillContent(
  description: String,
  markdownContent: MarkdownUiState?,
  scrollState: ScrollState,
  modifier: Modifier = Modifier,
) {
  VerticallyScrollableContainer(
    modifier = modifier.testTag("skills.details.contentContainer"),
    scrollState = scrollState,
  ) {
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .padding(
            start = 16.dp,
            end = 16.dp,
            bottom = 20.dp,
          )
    ) {
      // A blank or whitespace-only description hides both the section title and the text.
      if (description.isNotBlank()) {
        Text(
          text = SmlBundle.message("sml.studiobot.skills.details.description.title"),
          modifier =
            Modifier.padding(bottom = 16.dp)
              .semantics { heading() }
              .testTag("skills.details.descriptionTitle"),
          style = JewelTheme.typography.h2TextStyle.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
          text = description,
          modifier =
            Modifier.padding(bottom = 12.dp).testTag("skills.details.descriptionText"),
        )
      }
      // With null markdown nothing is drawn here, so a skill with a blank description and no
      // markdown has an empty body.
      if (markdownContent != null) {
        StudioBotMarkdown(markdownContent.markdown)
      }
    }
  }
}

/**
 * Opens a menu with one selectable item per scope option and an optional trailing warning. The
 * closed dropdown shows the scope label and the selected scope text.
 */
@Composable
private fun ScopeDropdown(
  dropdownState: SkillScopeDropdownUiState,
  onSelectScopeOption: (SkillScopeType) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Each item is passed selected = false, so the menu never highlights a row. Selection is shown
  // only by the checkbox or radio button inside each row, and disabled options cannot be chosen.
  Dropdown(
    modifier = modifier.testTag("skills.details.scopeDropdown"),
    menuModifier = Modifier.widthIn(min = 256.dp),
    menuContent = {
      dropdownState.options.forEach { option ->
        selectableItem(
          selected = false,
          enabled = option.isEnabled,
          onClick = { onSelectScopeOption(option.type) },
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
          // The warning is a passive item, so it cannot be clicked or selected. It comes after all
          // options and appears only when warningMessage is non-null.
          Box(
            modifier =
              Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .padding(
                  horizontal = 20.dp,
                  vertical = 6.dp,
                )
          ) {
            Text(text = warningMessage, color = JewelTheme.globalColors.text.normal)
          }
        }
      }
    },
    content = {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // In multi-scope mode a warning icon appears before the label, so the state is visible
        // without opening the menu.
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
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The selected scope text comes from the state as given and is not built from the options
        // here.
        Text(dropdownState.selectedScopeText)
      }
    },
  )
}

/**
 * Draws one menu row: a checkbox when several scopes may be selected and a radio button otherwise,
 * followed by the title and an optional description.
 */
@Composable
private fun ScopeDropdownItem(
  option: SkillScopeOptionUiState,
  isMultiScope: Boolean,
  modifier: Modifier = Modifier,
  onSelect: () -> Unit = {},
) {
  Row(
    // Merge descendants into a single node; the menu item itself handles clicks.
    modifier = modifier.semantics(mergeDescendants = true) {},
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Checkboxes let several options appear selected at once, while radio buttons show a single
    // choice. Either control reflects option.isSelected and calls onSelect when used.
    if (isMultiScope) {
      Checkbox(
        checked = option.isSelected,
        enabled = option.isEnabled,
        onCheckedChange = { onSelect() },
      )
    } else {
      RadioButton(
        selected = option.isSelected,
        enabled = option.isEnabled,
        onClick = onSelect,
      )
    }
    Column(
      verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      Text(
        text = option.title,
        style = JewelTheme.typography.regular.copy(fontWeight = FontWeight.Medium),
      )
      // The description uses the info colour for enabled options and the disabled colour
      // otherwise, so an option that cannot be chosen also looks inactive.
      option.description?.let { description ->
        Text(
          text = description,
          color =
            if (option.isEnabled) {
              JewelTheme.globalColors.text.info
            } else {
              JewelTheme.globalColors.text.disabled
            },
          style = JewelTheme.typography.medium,
        )
      }
    }
  }
}
