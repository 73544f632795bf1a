package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.NavigationPaneModel
import com.google.tools.aiplugin.editor.changereview.session.isThemeGenerationPhase
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.groupHeaderStyle

private val BASE_HORIZONTAL_PADDING = 0.dp
private val VERTICAL_ROW_PADDING = 0.dp
private const val CHEVRON_SIZE = 16

private const val BADGE_SPACING = 6
private const val HEADER_SPACING = 4
private const val ICON_SPACING = 8

@Composable
fun NavigationGroup(
  group: NavigationPaneModel.GroupEntry,
  viewModel: ChangeReviewViewModel,
  addedColumnWidth: Dp,
  deletedColumnWidth: Dp
) {
  // A group counts as expanded unless its id is in the collapsed set, so a group the controller
  // has not seen yet starts out expanded.
  val collapsedGroupIds by viewModel.navigationController.collapsedNavigationGroupIds.collectAsState()
  val isExpanded = !collapsedGroupIds.contains(group.id)

  val selectedGroupId by viewModel.navigationController.selectedNavigationGroupId.collectAsState()
  val selectedItemId by viewModel.navigationController.selectedNavigationItemId.collectAsState()
  // The header counts as selected only when no item inside the group is selected
  val isSelected = selectedGroupId == group.id && selectedItemId == null

  // The same source feeds hoverable and clickable, so isHovered drives the header background for
  // the whole row.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  Column {
    // Group Header
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = BASE_HORIZONTAL_PADDING)
        .clip(RoundedCornerShape(6.dp))
        .itemRowBackground(isSelected, isHovered, JewelTheme.globalColors.panelBackground.copy(alpha = 0.5f))
        .hoverable(interactionSource)
        .pointerHoverIcon(PointerIcon.Hand)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = { viewModel.navigationController.selectNavigationEntry(group.id, null) }
        )
        .padding(horizontal = BASE_HORIZONTAL_PADDING, vertical = VERTICAL_ROW_PADDING)
        .testTag("GroupHeaderRow_${group.title}"),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Chevron with its own clickable that toggles expansion
        val chevronInteractionSource = remember { MutableInteractionSource() }

        val chevronDescription = if (isExpanded) {
          ChangeReviewBundle.message("change.review.group.collapse.named", group.title)
        } else {
          ChangeReviewBundle.message("change.review.group.expand.named", group.title)
        }

        val icon = if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight

        // The chevron has its own clickable, which handles its clicks, so pressing it toggles
        // expansion and does not select the group header.
        Icon(
          icon,
          contentDescription = null,
          modifier = Modifier
            .size(CHEVRON_SIZE.dp)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
              interactionSource = chevronInteractionSource,
              indication = null,
              role = Role.Button,
              onClick = { viewModel.navigationController.setGroupExpanded(group.id, !isExpanded) }
            )
            // Semantics for UI testing and accessibility
            .semantics { contentDescription = chevronDescription }
            .testTag("GroupHeaderIcon_${group.title}"),
          tint = JewelTheme.globalColors.text.info,
        )
        Spacer(modifier = Modifier.width(HEADER_SPACING.dp))
        // With fill = false the title takes only the width it needs, up to what is left after the
        // fixed-size siblings. The tooltip repeats the full title.
        Tooltip(
          tooltip = { Text(text = group.title) },
          modifier = Modifier.weight(1f, fill = false)
        ) {
          Text(text = group.title)
        }
        // Spacing between text and descriptor
        Spacer(modifier = Modifier.width(BADGE_SPACING.dp))
        ImportanceBadge(group.importance)

        // Progress indicator for this group - only shown when this specific group is being generated
        val generationProgress by viewModel.generationProgress.collectAsState()
        val stillGeneratingGroupIds by viewModel.navigationController.stillGeneratingGroupIds.collectAsState()
        // Both conditions must hold: the session is in the theme generation phase and this group
        // id is still listed as generating.
        if (generationProgress.isThemeGenerationPhase() && stillGeneratingGroupIds.contains(group.id)) {
          Spacer(modifier = Modifier.width(ICON_SPACING.dp))
          CircularProgressIndicator(modifier = Modifier.size(CHEVRON_SIZE.dp).testTag("GroupProgressRow_${group.title}"))
        }
      }
      Spacer(modifier = Modifier.width(ICON_SPACING.dp))
      // The inner row keeps its content width. The divider's weight takes all the remaining header
      // width, drawing a line to the right edge.
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.weight(1f),
        color = JewelTheme.groupHeaderStyle.colors.divider,
        thickness = JewelTheme.groupHeaderStyle.metrics.dividerThickness
      )
    }

    // Code items - only shown when expanded
    if (isExpanded) {
      Column(
        modifier = Modifier.testTag("GroupItems_${group.title}")
      ) {
        // Each entry gets the owning group id, so selecting an item can record both group and
        // item.
        group.codeItems.forEach { codeItem ->
          NavigationCodeEntry(codeItem, group.id, viewModel, addedColumnWidth, deletedColumnWidth)
        }
      }
    }
  }
}
