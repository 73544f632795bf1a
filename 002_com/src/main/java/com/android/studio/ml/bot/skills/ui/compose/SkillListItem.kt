/*
 * Renders a skill as a clickable header row and, once expanded, a nested file tree beneath it.
 * SkillListItem draws the header and passes node.files to SkillFileTree. SkillFileTree sends each
 * entry by type to SkillDirectoryItem or SkillFileItem, and expanded directories call
 * SkillFileTree again with depth + 1, so indentation grows with nesting. Expansion flags are
 * saveable state keyed by skill name, plus path for folders, while hover flags live only in
 * memory. isEnabled and onFileClick pass unchanged through every level, so a click on a file at
 * any depth reaches the caller's callback.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.studiobot.ui.components.MiddleEllipsisText

import kotlinx.collections.immutable.PersistentList

import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/**
 * Renders a single skill item in the list, supporting expand/collapse and file tree navigation.
 *
 * Clicking the row invokes [onClick] and toggles its expansion state to reveal the nested
 * [SkillFileTree].
 *
 * @param node The skill metadata and file hierarchy to display.
 * @param isSelected Whether this skill is currently selected in the UI.
 * @param onClick Callback triggered when the user clicks the skill row.
 * @param onFileClick Callback triggered when a file within the skill's tree is clicked.
 */
@Composable
fun SkillListItem(
  node: SkillNode,
  isSelected: Boolean,
  onClick: () -> Unit,
  onFileClick: (SkillFileNode.File) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Expansion state persists across recompositions using the skill name as an anchor.
  var isExpanded by rememberSaveable(node.name) { mutableStateOf(false) }
  // Hover is held only in memory; onHover below sets it again from pointer events.
  var isHovered by remember { mutableStateOf(false) }

  val isEnabled = node.isEnabled

  // Selection outranks hover, so a selected row under the pointer keeps the active selection
  // color. Hover alone uses the lighter selected color, and an idle row has no fill.
  val backgroundColor = when {
    isSelected -> JewelTheme.simpleListItemStyle.colors.backgroundSelectedActive
    isHovered -> JewelTheme.simpleListItemStyle.colors.backgroundSelected
    else -> Color.Transparent
  }

  Column(modifier = modifier.fillMaxWidth()) {
    // The first padding lies outside the rounded background, so the highlight is inset from the
    // list edges and that margin neither hovers nor clicks. The padding after clickable spaces the
    // content inside the highlight.
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = 4.dp)
          .background(
            color = backgroundColor,
            shape = RoundedCornerShape(JewelTheme.simpleListItemStyle.metrics.selectionBackgroundCornerSize),
          )
          .onHover { isHovered = it }
          .clickable {
            // The caller's onClick runs first and the toggle follows on every click. Clicking an
            // already selected skill therefore still expands or collapses it.
            onClick()
            isExpanded = !isExpanded
          }
          .padding(horizontal = 8.dp, vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The chevron follows isExpanded and is decorative, so it has no content description.
      Icon(
        key = if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
        contentDescription = null,
      )

      Spacer(Modifier.width(8.dp))

      // The warning icon and its 4dp spacer appear together only for multi-scope skills.
      if (node.isMultiScope) {
        Icon(
          key = AllIconsKeys.General.Warning,
          contentDescription = SmlBundle.message("sml.studiobot.skills.scope.warning.icon"),
        )
        Spacer(Modifier.width(4.dp))
      }

      // weight(1f) gives the name whatever width the tag and badge leave, and a long name ends in
      // an ellipsis. The tooltip shows the full name.
      Tooltip(tooltip = { Text(node.name) }, modifier = Modifier.weight(1f)) {
        Text(
          text = node.name,
          color = if (isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
          fontSize = 13.sp,
          fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
          lineHeight = 16.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }

      val catalogId = node.catalogId
      // A null, empty or whitespace-only catalog id adds neither a spacer nor a tag.
      if (!catalogId.isNullOrBlank()) {
        Spacer(Modifier.width(8.dp))
        CatalogTag(catalogId, isEnabled = isEnabled)
      }

      // The scope badge and its spacer appear only when the skill has an active scope.
      node.activeScope?.let { scope ->
        Spacer(Modifier.width(8.dp))
        ScopeBadge(scope.displayName)
      }
    }

    // The file tree is composed only while the header is expanded.
    if (isExpanded) {
      SkillFileTree(node.name, node.files, isEnabled, onFileClick)
    }
  }
}

/**
 * Draws one level of the tree, with depth starting at 0 for the skill's top-level entries.
 * key(node.path) ties each child's remembered hover and expansion state to its path rather than
 * its position, so inserting or reordering entries does not move state onto another row. An empty
 * list yields an empty column.
 */
@Composable
fun SkillFileTree(
  skillName: String,
  nodes: PersistentList<SkillFileNode>,
  isEnabled: Boolean,
  onFileClick: (SkillFileNode.File) -> Unit,
  modifier: Modifier = Modifier,
  depth: Int = 0,
) {
  Column(modifier = modifier.fillMaxWidth()) {
    nodes.forEach { node ->
      key(node.path) {
        when (node) {
          is SkillFileNode.Directory ->
            SkillDirectoryItem(skillName, node, isEnabled, onFileClick, depth = depth)
          is SkillFileNode.File ->
            SkillFileItem(node, isEnabled, depth = depth, onClick = { onFileClick(node) })
        }
      }
    }
  }
}

/**
 * Draws a folder row and, when it is expanded, its children one level deeper. The expansion flag
 * is saved per skill name and path string, so it starts collapsed again if either input changes.
 */
@Composable
private fun SkillDirectoryItem(
  skillName: String,
  directory: SkillFileNode.Directory,
  isEnabled: Boolean,
  onFileClick: (SkillFileNode.File) -> Unit,
  modifier: Modifier = Modifier,
  depth: Int = 0,
) {
  // A directory with no children gets no chevron, no hover highlight and no click handling, and it
  // can never expand.
  val hasChildren = directory.children.isNotEmpty()
  // Expansion state for directories also persists across recompositions.
  var isExpanded by
    rememberSaveable(skillName, directory.path.toString()) { mutableStateOf(false) }
  var isHovered by remember { mutableStateOf(false) }

  // Indentation logic for nested tree structures.
  val indentStart = (16 * (depth + 1)).dp

  // Only directories with children react to hover and clicks.
  val rowModifier =
    if (hasChildren) {
      // The indent is 16dp per level counted from 1: depth 0 gives 16dp, and depth 2 gives 48dp.
      Modifier.fillMaxWidth()
        .padding(start = indentStart, end = 8.dp, top = 4.dp, bottom = 4.dp)
        .background(
          color =
            if (isHovered && hasChildren) JewelTheme.simpleListItemStyle.colors.backgroundSelected
            else Color.Transparent,
          shape = RoundedCornerShape(JewelTheme.simpleListItemStyle.metrics.selectionBackgroundCornerSize),
        )
        .onHover { isHovered = it }
        .clickable { isExpanded = !isExpanded }
        .padding(horizontal = 8.dp, vertical = 4.dp)
    } else {
      // A childless folder gets start padding of indent + 8dp, end padding of 16dp and vertical
      // padding of 8dp. These sum the outer and inner paddings of the clickable branch, so its
      // icon and name line up with expandable siblings.
      Modifier.fillMaxWidth().padding(start = indentStart + 8.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
    }

  Column(modifier = modifier.fillMaxWidth()) {
    Row(
      modifier = rowModifier,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (hasChildren) {
        Icon(
          key =
            if (isExpanded) AllIconsKeys.General.ChevronDown
          else AllIconsKeys.General.ChevronRight,
          contentDescription = null,
        )
      } else {
        // Fills the chevron slot so folder icons stay aligned whether or not a chevron is shown.
        Spacer(Modifier.size(16.dp))
      }

      Spacer(Modifier.width(4.dp))

      Icon(key = AllIconsKeys.Nodes.Folder, contentDescription = null)

      Spacer(Modifier.width(6.dp))

      Tooltip(tooltip = { Text(directory.name) }, modifier = Modifier.weight(1f)) {
        Text(
          text = directory.name,
          color = if (isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
          fontSize = 13.sp,
          lineHeight = 16.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
    }

    // Children render at depth + 1, adding 16dp of indent per nesting level.
    if (hasChildren && isExpanded) {
      SkillFileTree(
        skillName = skillName,
        nodes = directory.children,
        isEnabled = isEnabled,
        onFileClick = onFileClick,
        depth = depth + 1,
      )
    }
  }
}

/**
 * Draws a leaf file row with a hover highlight and a click handler. It keeps no expansion state.
 * The indent is the directory indent plus 20dp: at depth 0 a file starts at 36dp, while a folder
 * at the same depth starts at 16dp.
 */
@Composable
private fun SkillFileItem(
  file: SkillFileNode.File,
  isEnabled: Boolean,
  modifier: Modifier = Modifier,
  depth: Int = 0,
  onClick: () -> Unit,
) {
  var isHovered by remember { mutableStateOf(false) }

  // Files are indented further than directories.
  val indentStart = (16 * (depth + 1)).dp + 20.dp

  Row(
    modifier =
      modifier.fillMaxWidth()
        .padding(start = indentStart, end = 8.dp, top = 4.dp, bottom = 4.dp)
        .background(
          color =
            if (isHovered) JewelTheme.simpleListItemStyle.colors.backgroundSelected
            else Color.Transparent,
          shape = RoundedCornerShape(JewelTheme.simpleListItemStyle.metrics.selectionBackgroundCornerSize),
        )
        .onHover { isHovered = it }
        .then(
          Modifier.clickable(
            onClick = onClick
          )
        )
        .padding(horizontal = 8.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Falls back to a generic file icon when the model provides none.
    KnownIcon(file.icon ?: KeyedIcon(AllIconsKeys.FileTypes.Any_type), contentDescription = null)

    Spacer(Modifier.width(6.dp))

    // The row shows only the name and an optional display path, and the tooltip shows the file's
    // full path.
    Tooltip(tooltip = { Text(file.path.toString()) }, modifier = Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = file.name,
          color = if (isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
          fontSize = 13.sp,
          lineHeight = 16.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )

        // The display path appears only when present. The file name keeps its natural width, and
        // the path takes the remaining space with weight(1f), truncating in the middle.
        file.displayPath?.let { displayPath ->
          Spacer(Modifier.width(8.dp))
          MiddleEllipsisText(
            text = displayPath,
            modifier = Modifier.weight(1f),
            style = LocalTextStyle.current.copy(fontSize = 12.sp, lineHeight = 16.sp),
            color = if (isEnabled) JewelTheme.globalColors.text.info else JewelTheme.globalColors.text.disabled,
            // Allow path to shrink/truncate if needed to accommodate the filename.
            shrinkWidth = true,
          )
        }
      }
    }
  }
}
