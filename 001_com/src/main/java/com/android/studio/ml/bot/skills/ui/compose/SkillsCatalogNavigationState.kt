/*
 * Tracks which skill is selected in a catalog grid and moves that selection with arrow, page, home
 * and end keys. handleKeyEvent turns a key into a target index, using the column count from
 * calculateColumnCount. selectSkill then sets the Compose-observed selectedSkillKey, reports it
 * through onUpdateSelectedKey, and scrolls the grid only when the target is not fully on screen.
 * updateSkills keeps the list and key set current and moves the selection to the first skill when
 * its key disappears. At most one scroll job is kept, and each new selection cancels the pending
 * one.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.android.studio.ml.bot.skills.ui.state.CatalogSkillNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Scrolling needs both gridState and coroutineScope; without either, selection still changes but
 * the grid never scrolls.
 */
@Stable
class SkillsCatalogNavigationState(
    val focusRequester: FocusRequester,
    initialSelectedSkillKey: String?,
    private val onUpdateSelectedKey: (String?) -> Unit,
    private val gridState: LazyGridState? = null,
    private val coroutineScope: CoroutineScope? = null,
    private val columnCountProvider: (() -> Int)? = null,
    private val onNavigateUp: (() -> Boolean)? = null,
    initialSkills: List<CatalogSkillNode> = emptyList(),
) {
    var isFocused by mutableStateOf(false)

    private var skills: List<CatalogSkillNode> = initialSkills
    private var skillKeys: Set<String> = initialSkills.mapTo(HashSet()) { it.key }

    var selectedSkillKey by mutableStateOf(initialSelectedSkillKey)
        private set

    /**
     * Starts at 1, so before any layout is seen, Down and Up move one item at a time.
     */
    private var lastKnownColumnCount: Int = 1
    private var scrollJob: Job? = null

    fun updateSkills(newSkills: List<CatalogSkillNode>) {
        // Lists are compared by equality, so an equal list rebuilt by the caller causes no work
        // and no callback.
        if (skills == newSkills) return
        skills = newSkills
        skillKeys = newSkills.mapTo(HashSet()) { it.key }
        val currentSelected = selectedSkillKey
        // Selection is kept when it is null or the new list is empty; otherwise, for example, a
        // selected "b" going from [a,b,c] to [a,c] becomes "a".
        if (currentSelected != null && newSkills.isNotEmpty() && currentSelected !in skillKeys) {
            // Any pending scroll aimed at an index in the old list, so it is cancelled.
            scrollJob?.cancel()
            scrollJob = null
            val fallbackKey = newSkills.first().key
            selectedSkillKey = fallbackKey
            onUpdateSelectedKey(fallbackKey)
        }
    }

    fun selectSkill(key: String?, targetIndex: Int? = null) {
        scrollJob?.cancel()
        scrollJob = null
        selectedSkillKey = key
        onUpdateSelectedKey(key)
        
        // Scrolling only happens for an index that exists in the list, with both grid and scope
        // present.
        if (targetIndex != null && targetIndex in skills.indices && gridState != null && coroutineScope != null) {
            val layoutInfo = gridState.layoutInfo
            val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
            val isVisible = visibleItem?.let {
                val itemStart = it.offset.y
                val itemEnd = it.offset.y + it.size.height
                // An item counts as visible only when both of its edges lie inside the viewport,
                // so a partly clipped item is still scrolled to.
                itemStart >= layoutInfo.viewportStartOffset && itemEnd <= layoutInfo.viewportEndOffset
            } ?: false

            if (!isVisible) {
                scrollJob = coroutineScope.launch {
                    gridState.scrollToItem(targetIndex)
                }
            }
        }
    }

    fun requestFocus() {
        // runCatching swallows the exception requestFocus throws when the requester is not
        // attached yet.
        runCatching { focusRequester.requestFocus() }
    }

    fun isSkillSelected(key: String): Boolean = selectedSkillKey == key

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only unmodified key-down events are handled; returning false lets other handlers receive
        // the event.
        if (event.type != KeyEventType.KeyDown || skills.isEmpty()) return false
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed || event.isShiftPressed) return false

        // The index is -1 when nothing is selected or the selected key is not in the list.
        val currentIndex = selectedSkillKey?.let { key -> skills.indexOfFirst { it.key == key } } ?: -1
        val columns = calculateColumnCount()

        val nextIndex =
            when {
                // With no selection, Right, Down, Home and PageDown start at the first item and
                // End at the last.
                currentIndex == -1 ->
                    when (event.key) {
                        Key.DirectionRight,
                        Key.DirectionDown,
                        Key.MoveHome,
                        Key.PageDown, -> 0

                        Key.MoveEnd -> skills.lastIndex
                        else -> return false
                    }

                event.key == Key.DirectionRight -> {
                    if (currentIndex < skills.lastIndex) currentIndex + 1 else return false
                }

                event.key == Key.DirectionLeft -> {
                    if (currentIndex > 0) currentIndex - 1 else return false
                }

                event.key == Key.DirectionDown -> {
                    // Down moves a full row: with 4 columns, index 2 goes to 6; past the end, for
                    // example below a short last row, the event is not consumed.
                    val downIndex = currentIndex + columns
                    if (downIndex in skills.indices) downIndex else return false
                }

                event.key == Key.DirectionUp -> {
                    val upIndex = currentIndex - columns
                    if (upIndex >= 0) {
                        upIndex
                    } else {
                        // Above the top row, the event is offered to onNavigateUp, and its result
                        // decides whether the event counts as handled.
                        return onNavigateUp?.invoke() ?: false
                    }
                }

                event.key == Key.PageDown -> {
                    // A page is three rows, clamped to the list: with 3 columns, index 2 in 10
                    // items goes to min(11, 9) = 9; no movement means the event is not consumed.
                    val jumpAmount = (columns * 3).coerceAtLeast(1)
                    (currentIndex + jumpAmount).coerceAtMost(skills.lastIndex).let { if (it != currentIndex) it else return false }
                }

                event.key == Key.PageUp -> {
                    val jumpAmount = (columns * 3).coerceAtLeast(1)
                    (currentIndex - jumpAmount).coerceAtLeast(0).let { if (it != currentIndex) it else return false }
                }

                event.key == Key.MoveHome -> 0

                event.key == Key.MoveEnd -> skills.lastIndex

                else -> return false
            }

        // Passing nextIndex lets selectSkill scroll the new item into view.
        selectSkill(skills[nextIndex].key, nextIndex)
        requestFocus()
        return true
    }

    // Infers the grid's column count from the visible items, remembering the last reliable value.
    private fun calculateColumnCount(): Int {
        // A supplied provider replaces inference entirely.
        columnCountProvider?.let { return it() }
        val visibleItemsInfo = gridState?.layoutInfo?.visibleItemsInfo
        if (visibleItemsInfo.isNullOrEmpty()) {
            return maxOf(lastKnownColumnCount, 1)
        }
        // Columns are measured two ways, the highest column index plus one and the largest row,
        // and the larger wins; rows of 3, 3 and 1 give 3.
        val observedColumns = visibleItemsInfo.maxOf { it.column } + 1
        val inferredColumnsByRow = visibleItemsInfo
            .groupBy { it.row }
            .values
            .maxOfOrNull { itemsInRow -> itemsInRow.size }
            ?: 1

        val candidateCount = maxOf(observedColumns, inferredColumnsByRow)
        
        // A single visible row can grow the count but not shrink it, unless every skill is
        // visible; for example, 4 stored columns stay 4 when only one row of 2 is visible.
        if (candidateCount > lastKnownColumnCount || visibleItemsInfo.groupBy { it.row }.size > 1 || visibleItemsInfo.size == skills.size) {
            lastKnownColumnCount = candidateCount
        }
        
        return lastKnownColumnCount
    }
}
