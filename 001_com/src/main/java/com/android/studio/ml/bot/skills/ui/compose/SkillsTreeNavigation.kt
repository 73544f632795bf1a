/*
 * Turns skill nodes into the flat list of rows a tree view shows, and keeps the tree's expansion
 * and selection state for Compose. buildVisibleTreeItems walks every skill and descends through
 * addDirectoryChildren only into expanded skills and directories, so collapsed branches add no
 * rows. rememberSkillsTreeNavigation keeps expanded skill names, expanded directory ids and the
 * selected row id in saveable state. It rebuilds the visible rows when any of these change and
 * reports the paths of expanded visible directories. It bundles everything into a
 * SkillsTreeNavigationState whose setters write back into that state.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import java.nio.file.Path

// Saves a string set as a list so it can be stored in the saved instance state.
private val StringSetSaver: Saver<Set<String>, List<String>> =
  Saver(save = { it.toList() }, restore = { it.toSet() })

/**
 * Rows come out depth-first in pre-order, so each skill row is followed by its visible
 * descendants; an expanded skill holding a collapsed directory and one file yields three rows.
 */
internal fun buildVisibleTreeItems(
  nodes: List<SkillNode>,
  expandedSkills: Set<String>,
  expandedDirs: Set<String>,
): List<SkillsTreeItem> =
  buildList {
    nodes.forEach { node ->
      val skillItem = SkillsTreeItem.Skill(node)
      add(skillItem)
      if (expandedSkills.contains(node.name)) {
        // The skill row's id becomes the parent id of the skill's top-level entries.
        addDirectoryChildren(
          items = this,
          expandedDirs = expandedDirs,
          skillName = node.name,
          children = node.files,
          parentDirId = skillItem.id,
        )
      }
    }
  }

// Adds the children of a directory, descending only into expanded directories.
private fun addDirectoryChildren(
  items: MutableList<SkillsTreeItem>,
  expandedDirs: Set<String>,
  skillName: String,
  children: List<SkillFileNode>,
  parentDirId: String,
) {
  children.forEach { child ->
    when (child) {
      is SkillFileNode.Directory -> {
        val dirItem =
          SkillsTreeItem.Directory(
            skillName = skillName,
            directory = child,
            parentId = parentDirId,
          )
        items.add(dirItem)
        // Expansion is looked up by the directory row's id, not its path; a collapsed directory
        // still gets its own row but none of its descendants.
        if (expandedDirs.contains(dirItem.id)) {
          addDirectoryChildren(
            items = items,
            expandedDirs = expandedDirs,
            skillName = skillName,
            children = child.children,
            parentDirId = dirItem.id,
          )
        }
      }
      is SkillFileNode.File -> {
        items.add(
          SkillsTreeItem.File(
            skillName = skillName,
            file = child,
            parentId = parentDirId,
          )
        )
      }
    }
  }
}

@Composable
internal fun rememberSkillsTreeNavigation(
  nodes: List<SkillNode>,
  selectedSkill: SkillNode?,
  onNodeSelected: (SkillNode) -> Unit,
  onFileClick: (SkillFileNode.File) -> Unit,
  onExpandedDirectoriesChanged: (Set<Path>) -> Unit = {},
  lazyListState: LazyListState? = null,
  onNavigateUp: (() -> Boolean)? = null,
): SkillsTreeNavigationState {
  val scope = rememberCoroutineScope()
  val focusRequester = remember { FocusRequester() }

  // Whole sets are replaced rather than mutated, so each assignment is a new state value, and
  // StringSetSaver lets the sets be saved as lists.
  var expandedSkills by rememberSaveable(stateSaver = StringSetSaver) { mutableStateOf(emptySet<String>()) }
  var expandedDirs by rememberSaveable(stateSaver = StringSetSaver) { mutableStateOf(emptySet<String>()) }
  // The initial selection comes from selectedSkill only when there is no saved value; later
  // changes are applied by the effect keyed on the skill name.
  var selectedItemId by rememberSaveable {
    mutableStateOf(selectedSkill?.name?.let { SkillsTreeItem.skillId(it) })
  }

  // The flattened list is rebuilt only when nodes or either expansion set changes.
  val visibleItems =
    remember(nodes, expandedSkills, expandedDirs) {
      buildVisibleTreeItems(nodes, expandedSkills, expandedDirs)
    }

  val currentOnNodeSelected by rememberUpdatedState(onNodeSelected)
  val currentOnFileClick by rememberUpdatedState(onFileClick)
  val currentOnExpandedDirectoriesChanged by rememberUpdatedState(onExpandedDirectoriesChanged)
  val currentOnNavigateUp by rememberUpdatedState(onNavigateUp)

  // Paths of expanded directories that are currently shown in the tree.
  val expandedVisibleDirectoryPaths = remember(visibleItems, expandedDirs) {
    // A directory whose id is still in expandedDirs but sits under a collapsed parent has no row,
    // so its path is left out.
    visibleItems
      .asSequence()
      .filterIsInstance<SkillsTreeItem.Directory>()
      .filter { expandedDirs.contains(it.id) }
      .mapTo(HashSet()) { it.directory.path }
  }
  // Starting from an empty set means an initial empty result is never reported; the callback fires
  // only when the path set actually differs.
  var lastReportedExpandedDirectoryPaths by remember { mutableStateOf(emptySet<Path>()) }
  LaunchedEffect(expandedVisibleDirectoryPaths) {
    if (expandedVisibleDirectoryPaths != lastReportedExpandedDirectoryPaths) {
      lastReportedExpandedDirectoryPaths = expandedVisibleDirectoryPaths
      currentOnExpandedDirectoriesChanged(expandedVisibleDirectoryPaths)
    }
  }

  // If the selected row already belongs to the selected skill, for example one of its files, the
  // selection is kept and nothing scrolls.
  LaunchedEffect(selectedSkill?.name) {
    if (selectedSkill == null) {
      selectedItemId = null
    } else if (visibleItems.firstOrNull { it.id == selectedItemId }?.skillName != selectedSkill.name) {
      selectedItemId = SkillsTreeItem.skillId(selectedSkill.name)
      // The index is the skill's position in nodes; it is -1 when no skill matches, and
      // scrollToItemIfNotVisible then returns without scrolling.
      val targetIndex = nodes.indexOfFirst { it.name == selectedSkill.name }
      lazyListState?.scrollToItemIfNotVisible(targetIndex)
    }
  }

  // Kept outside the keyed remember below, so focus state survives each rebuild of the navigation
  // object.
  val isFocusedState = remember { mutableStateOf(false) }

  // A new state object is built whenever any key changes, while its lambdas reach the latest
  // callbacks through rememberUpdatedState.
  return remember(selectedItemId, expandedSkills, expandedDirs, nodes, visibleItems, lazyListState, scope) {
    SkillsTreeNavigationState(
      focusRequester = focusRequester,
      selectedItemId = selectedItemId,
      expandedSkills = expandedSkills,
      expandedDirs = expandedDirs,
      nodes = nodes,
      visibleItems = visibleItems,
      onNodeSelected = { currentOnNodeSelected(it) },
      onFileClick = { currentOnFileClick(it) },
      onSelectedItemIdChange = { selectedItemId = it },
      onExpandedSkillsChange = { expandedSkills = it },
      onExpandedDirsChange = { expandedDirs = it },
      onNavigateUp = { currentOnNavigateUp?.invoke() ?: false },
      lazyListState = lazyListState,
      scope = scope,
      isFocusedState = isFocusedState
    )
  }
}

// Scrolls to the item only when it is not already fully inside the viewport.
internal suspend fun LazyListState.scrollToItemIfNotVisible(index: Int) {
  if (index < 0) {
    return
  }

  // Example: with a viewport of 0 to 500, an item at offset 450 with size 80 ends at 530, so it is
  // only partly visible and is scrolled to.
  val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
  val isFullyVisible = itemInfo != null &&
    itemInfo.offset >= layoutInfo.viewportStartOffset &&
    itemInfo.offset + itemInfo.size <= layoutInfo.viewportEndOffset
  if (!isFullyVisible) {
    scrollToItem(index)
  }
}

/**
 * Returns a new set; {a}.toggled(a) is empty and {}.toggled(a) is {a}.
 */
internal fun <T> Set<T>.toggled(element: T): Set<T> =
  if (contains(element)) minus(element) else plus(element)
