/*
 * Turns key presses over the skills tree into selection and expansion changes. It owns no state
 * besides the focus flag it is given: the selection, the expanded sets and the shown items arrive
 * as values, and every change goes out through a callback. The owner must therefore supply a new
 * instance holding the new values before the next key press can see them.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The keyboard over the skills tree: Up and Down move between the shown items (a skill is selected
 * as it is reached, Up from the first item hands on to [onNavigateUp]), Right and Left expand and
 * collapse a skill or folder, Enter opens a file.
 */
@Stable
class SkillsTreeNavigationState(
  val focusRequester: FocusRequester,
  val selectedItemId: String?,
  val expandedSkills: Set<String>,
  val expandedDirs: Set<String>,
  val nodes: List<SkillNode>,
  val visibleItems: List<SkillsTreeItem>,
  private val onNodeSelected: (SkillNode) -> Unit,
  private val onFileClick: (SkillFileNode.File) -> Unit,
  private val onSelectedItemIdChange: (String?) -> Unit,
  private val onExpandedSkillsChange: (Set<String>) -> Unit,
  private val onExpandedDirsChange: (Set<String>) -> Unit,
  private val onNavigateUp: () -> Boolean,
  private val lazyListState: LazyListState?,
  private val scope: CoroutineScope,
  val isFocusedState: MutableState<Boolean>,
) {
  /** Selects [node] as a click does. */
  fun select(node: SkillNode) {
    onSelectedItemIdChange(SkillsTreeItem.skillId(node.name))
    onNodeSelected(node)
  }

  fun handleKeyEvent(event: KeyEvent): Boolean {
    // Only key-down events count, and with nothing shown every key is passed on. Returning false
    // lets the event reach other handlers.
    if (event.type != KeyEventType.KeyDown || visibleItems.isEmpty()) return false
    // Is -1 when nothing is selected or the selected item is not shown.
    val index = visibleItems.indexOfFirst { it.id == selectedItemId }
    val item = visibleItems.getOrNull(index)
    when (event.key) {
      // With no selection, Down goes to the first item. On the last item it stays put, so of five
      // items, index 4 moves to 4.
      Key.DirectionDown -> move(if (index < 0) 0 else (index + 1).coerceAtMost(visibleItems.lastIndex))
      // Up from the first item, or with nothing selected, returns onNavigateUp's answer as whether
      // the key was used.
      Key.DirectionUp -> if (index <= 0) return onNavigateUp() else move(index - 1)
      Key.DirectionRight, Key.DirectionLeft -> {
        val expand = event.key == Key.DirectionRight
        // Skills expand and collapse by name, folders by item id. On a file, or with nothing
        // selected, the key is not consumed.
        when (item) {
          is SkillsTreeItem.Skill -> onExpandedSkillsChange(if (expand) expandedSkills + item.skillName else expandedSkills - item.skillName)
          is SkillsTreeItem.Directory -> onExpandedDirsChange(if (expand) expandedDirs + item.id else expandedDirs - item.id)
          else -> return false
        }
      }
      Key.Enter -> (item as? SkillsTreeItem.File)?.let { onFileClick(it.file) } ?: return false
      else -> return false
    }
    return true
  }

  private fun move(index: Int) {
    val item = visibleItems[index]
    onSelectedItemIdChange(item.id)
    // Only skill items report a new node, so moving onto a file or folder keeps the current skill
    // selected.
    if (item is SkillsTreeItem.Skill) onNodeSelected(item.node)
    // The scroll target is the index of the item's skill in nodes, not the item's index in
    // visibleItems.
    scope.launch { lazyListState?.scrollToItemIfNotVisible(nodes.indexOfFirst { it.name == item.skillName }) }
  }
}
