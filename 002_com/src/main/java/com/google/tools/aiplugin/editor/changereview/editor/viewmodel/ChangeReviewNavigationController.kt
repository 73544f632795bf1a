/*
 * Keeps the navigation and content-pane state of a change review view and derives what both panes
 * show. Inputs come from the review state and the settings. Private mutable flows hold selection,
 * collapsed groups, collapsed file groups and code-diff toggles. Derived state flows built in the
 * given scope turn the review themes into group entries, filter out reviewed entries when the
 * setting hides them, and flatten the result for next and previous moves. User methods write only
 * to the private flows or to the review state, so every derived flow recomputes from those writes.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.studio.ml.bot.combineStateIn
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.intellij.openapi.Disposable
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Holds the navigation and content-pane state of the change review view: selection, collapsed
 * groups, toggled code diffs and the derived navigation entries.
 *
 * @param state The [ChangeReviewState] providing the raw data from the review process.
 * @param settings Access to the user's plugin settings.
 */
class ChangeReviewNavigationController(
  private val state: ChangeReviewState,
  scope: CoroutineScope,
  settings: ChangeReviewSettings = ChangeReviewSettings.getInstance(),
) : Disposable {

  // --------------------------------------------------------------------------------------------
  // 1. State Inputs from Dependencies
  // --------------------------------------------------------------------------------------------
  val showReviewedChunksInNav: StateFlow<Boolean> = settings.showReviewedChunksInNav
  /**
   * Chunk ids marked as reviewed, read as is from the review state; the filtering, auto-collapse
   * and auto-advance logic all test membership in this set.
   */
  val reviewedNavigationItemIds: StateFlow<Set<String>> = state.reviewedItemIds
  val stillGeneratingGroupIds: StateFlow<Set<String>> = state.inProgressThemes
  val generationProgress: StateFlow<ReviewGenerationProgress?> = state.generationProgress

  /** Whether the selected row is shown as inactive; nothing in the editor makes it so. */
  val isNavigationSelectionInactive: StateFlow<Boolean> = MutableStateFlow(false)

  // --------------------------------------------------------------------------------------------
  // 2. Internal view state owned solely by this controller
  // --------------------------------------------------------------------------------------------
  private val _collapsedNavigationGroupIds = MutableStateFlow<Set<String>>(emptySet())
  /**
   * Ids of collapsed groups, where an empty set means every group is expanded; it changes only
   * through setGroupExpanded and reset.
   */
  val collapsedNavigationGroupIds = _collapsedNavigationGroupIds.asStateFlow()

  /**
   * Collapsed file-group keys, written through setFileGroupExpanded by auto-collapse, by selection
   * with expandGroup, and by reset.
   */
  private val _collapsedFileGroupKeys = MutableStateFlow<Set<String>>(emptySet())
  val collapsedFileGroupKeys = _collapsedFileGroupKeys.asStateFlow()

  /**
   * The group and item ids both null means the overview is selected, which is also the state after
   * reset.
   */
  private val _selectedNavigationGroupId = MutableStateFlow<String?>(null)
  val selectedNavigationGroupId = _selectedNavigationGroupId.asStateFlow()

  /**
   * The stored item id is resolved against chunk ids, both in itemLookupById and in the index
   * search of moveSelection.
   */
  private val _selectedNavigationItemId = MutableStateFlow<String?>(null)
  val selectedNavigationItemId = _selectedNavigationItemId.asStateFlow()

  /**
   * Only holds diffs the user set explicitly, with true meaning collapsed; a missing key reads as
   * not collapsed in toggleCodeDiff.
   */
  private val _userToggledCodeDiffs = MutableStateFlow<Map<GroupAndElementId, Boolean>>(emptyMap())
  val userToggledCodeDiffs = _userToggledCodeDiffs.asStateFlow()

  // --------------------------------------------------------------------------------------------
  // 3. Derived Data Pipeline (Raw Data -> Architectural Models)
  // --------------------------------------------------------------------------------------------
  val navigationGroups: StateFlow<List<NavigationPaneModel.GroupEntry>> =
    state.changeReviewData
      .mapStateIn(scope) { data -> data?.themes?.map { it.toNavigationGroup() } ?: emptyList() }

  /**
   * associateBy keeps the last group when two share an id.
   */
  private val groupLookupById =
    navigationGroups.mapStateIn(scope) { groups -> groups.associateBy { it.id } }

  // Every chunk id maps to the code entry that contains it.
  private val itemLookupById =
    navigationGroups.mapStateIn(scope) { groups ->
      groups
        .flatMap { it.codeItems }
        .flatMap { item -> item.chunkIds.map { chunkId -> chunkId to item } }
        .toMap()
    }

  // --------------------------------------------------------------------------------------------
  // 4. Core Navigation Logic: Filtering and Mapping
  // --------------------------------------------------------------------------------------------
  val visibleNavigationGroups: StateFlow<List<NavigationPaneModel.GroupEntry>> =
    combine(
        navigationGroups,
        showReviewedChunksInNav,
        state.reviewedItemIds,
        stillGeneratingGroupIds,
        generationProgress,
    ) { allGroups, showReviewedItems, reviewedItemIds, inProgressGroupIds, progress ->
      allGroups.mapNotNull { group ->
        val completedBefore =
          !inProgressGroupIds.contains(group.id)
        // With reviewed items shown, every group is kept, including groups still generating. A
        // group counts as completed when it is not in the in-progress set.
        if (showReviewedItems) {
          // Returns the group untouched, including items whose chunks are all reviewed.
          group
        } else {
          // Drops code entries whose every chunk is reviewed, while entries with no chunk ids are
          // always kept.
          val filteredItems =
            group.codeItems.filterNot {
              val chunkIds = it.chunkIds
              // For example, chunks [a, b] with reviewed {a} stay, while with reviewed {a, b, c}
              // they are dropped.
              !chunkIds.isEmpty() && reviewedItemIds.containsAll(chunkIds)
            }
          // A group is dropped only when no entry is left and it is not still generating, so a
          // generating group stays even with no entries.
          if (filteredItems.isEmpty() && completedBefore) null else group.copy(codeItems = filteredItems)
        }
      }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  /**
   * Each visible entry is paired with its group, in group then entry order; moveSelection and
   * selectNextUncheckedItem index into this list.
   */
  val flattenedVisibleNavigationItems =
    visibleNavigationGroups
      .map { groups -> groups.flatMap { group -> group.codeItems.map { item -> group to item } } }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  /**
   * Null when no group id is selected or the id is no longer among the current groups.
   */
  val selectedNavigationGroup =
    combineStateIn(scope, groupLookupById, selectedNavigationGroupId) { groupMap, id ->
      id?.let { groupMap[it] }
    }

  /**
   * Null when no item id is selected or the id matches no chunk of any current entry.
   */
  val selectedNavigationItem =
    combineStateIn(scope, itemLookupById, selectedNavigationItemId) { itemMap, id ->
      id?.let { itemMap[it] }
    }

  // The selected group and item as a pair, or null unless both are selected.
  val selectedItem =
    combineStateIn(scope, selectedNavigationGroup, selectedNavigationItem) { group, item ->
      if (group != null && item != null) group to item else null
    }
  /**
   * True only when both ids are null.
   */
  val isOverviewSelected =
    combineStateIn(scope, selectedNavigationItemId, selectedNavigationGroupId) { itemId, groupId ->
      itemId == null && groupId == null
    }

  /**
   * Starts false and becomes true once any visible entry exists.
   */
  val isNavigationEnabled =
    flattenedVisibleNavigationItems
      .map { it.isNotEmpty() }
      .stateIn(scope, SharingStarted.Eagerly, false)

  // --------------------------------------------------------------------------------------------
  // 5. Content Panel Logic (Reacting to selection)
  // --------------------------------------------------------------------------------------------
  private val themeLookupById =
    state.changeReviewData.mapStateIn(scope) { data ->
      data?.themes?.associateBy { it.id } ?: emptyMap()
    }

  /**
   * Builds elements from the theme of the selected group; with no group selected the lookup finds
   * nothing and the list is empty.
   */
  val contentPanelElements =
    combine(
        selectedNavigationGroupId,
        themeLookupById,
        state.reviewedItemIds,
        showReviewedChunksInNav,
    ) { groupId, themes, reviewedItemIds, showReviewedItems ->
      val elements = themes[groupId]?.toContentPaneElements(reviewedItemIds) ?: emptyList()
      // With reviewed items hidden, reviewed code elements are stripped out in
      // filterReviewedElements.
      if (showReviewedItems) elements
      else (this@ChangeReviewNavigationController.filterReviewedElements(elements))
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  // --------------------------------------------------------------------------------------------
  // 6. User Interaction Methods
  // --------------------------------------------------------------------------------------------

  fun selectNavigationEntry(
    group: NavigationPaneModel.GroupEntry?,
    item: NavigationPaneModel.CodeEntry?,
    expandGroup: Boolean = false,
  ) {
    selectNavigationEntry(group?.id, item?.id, expandGroup)
  }

  /**
   * Only when expandGroup is set does selection open the group and the file group of the item, so
   * the selected row can be seen; otherwise collapse state is untouched.
   */
  fun selectNavigationEntry(groupId: String?, itemId: String?, expandGroup: Boolean = false) {
    _selectedNavigationGroupId.value = groupId
    _selectedNavigationItemId.value = itemId
    if (expandGroup) {
      groupId?.let { setGroupExpanded(it, true) }
      itemId?.let { iId ->
        itemLookupById.value[iId]?.fileGroupKey?.let { fileKey -> setFileGroupExpanded(fileKey, true) }
      }
    }
  }

  fun selectItem(groupId: String?, itemId: String?, expandGroup: Boolean = false) {
    selectNavigationEntry(groupId, itemId, expandGroup)
  }

  fun selectNavigationOverviewEntry() {
    _selectedNavigationGroupId.value = null
    _selectedNavigationItemId.value = null
  }

  fun selectOverview() {
    selectNavigationOverviewEntry()
  }

  fun setGroupExpanded(groupId: String, isExpanded: Boolean) {
    val isCollapsed = !isExpanded
    // A collapse adds the id and an expand removes it, and repeating either call leaves the set
    // unchanged.
    _collapsedNavigationGroupIds.update { if (isCollapsed) it + groupId else it - groupId }
  }

  fun setGroupCollapsed(groupId: String, isCollapsed: Boolean) {
    setGroupExpanded(groupId, !isCollapsed)
  }

  /**
   * Passes the current collapsed flag as isExpanded, so a collapsed group expands and an expanded
   * one collapses.
   */
  fun toggleGroupCollapsed(groupId: String) {
    val isCurrentlyCollapsed = groupId in _collapsedNavigationGroupIds.value
    setGroupExpanded(groupId, isCurrentlyCollapsed)
  }

  fun setFileGroupExpanded(fileGroupKey: String, isExpanded: Boolean) {
    val isCollapsed = !isExpanded
    _collapsedFileGroupKeys.update { if (isCollapsed) it + fileGroupKey else it - fileGroupKey }
  }

  fun setCodeDiffCollapsed(groupId: String, codeId: String, isCollapsed: Boolean) {
    val elementId = GroupAndElementId(groupId, codeId)
    // Overwrites any earlier choice for the same group and element pair.
    _userToggledCodeDiffs.update { it + (elementId to isCollapsed) }
  }

  fun toggleCodeDiff(groupId: String, codeId: String) {
    val elementId = GroupAndElementId(groupId, codeId)
    // A missing entry counts as expanded, so the first toggle collapses the diff.
    val currentlyCollapsed = _userToggledCodeDiffs.value[elementId] ?: false
    setCodeDiffCollapsed(groupId, codeId, !currentlyCollapsed)
  }

  fun setItemReviewed(itemId: String, reviewed: Boolean, advanceOnReviewed: Boolean = false) {
    setItemsReviewed(listOf(itemId), reviewed, advanceOnReviewed)
  }

  fun setItemsReviewed(
    itemIds: Collection<String>,
    reviewed: Boolean,
    advanceOnReviewed: Boolean = false,
  ) {
    // The later calls read reviewedNavigationItemIds, so they rely on this write already being
    // visible there.
    state.setItemsReviewState(itemIds, reviewed)
    // Marking reviewed can collapse file groups, but unmarking never expands them.
    if (reviewed) {
      autoCollapseFileGroupsIfAllReviewed(itemIds)
    }
    // Advancing happens only when items are marked reviewed and the caller asked for it.
    if (reviewed && advanceOnReviewed) {
      selectNextUncheckedItem()
    }
  }

  fun toggleCurrentItemReviewed() {
    // With nothing selected this does nothing.
    val item = selectedNavigationItem.value ?: return
    // With chunks [a, b] and reviewed {a}, the result is false, so both chunks are marked reviewed
    // and the selection advances; with reviewed {a, b}, both chunks are unmarked instead.
    val allChunksReviewed = item.chunkIds.all { reviewedNavigationItemIds.value.contains(it) }
    setItemsReviewed(item.chunkIds, !allChunksReviewed, true)
  }

  /**
   * Collapses each file group touched by the given ids once all chunks of that group are reviewed;
   * ids unknown to the lookup are skipped.
   */
  fun autoCollapseFileGroupsIfAllReviewed(itemIds: Collection<String>) {
    val reviewedIds = reviewedNavigationItemIds.value
    val itemById = itemLookupById.value
    val seenKeys = mutableSetOf<String>()
    for (itemId in itemIds) {
      val item = itemById[itemId] ?: continue
      val fileGroupKey = item.fileGroupKey ?: continue
      // add returns false for a key already handled, so each file group is checked once.
      if (!seenKeys.add(fileGroupKey)) continue
      val groupChunkIds = item.groupChunkIds
      // A file group without chunk ids is never collapsed.
      if (groupChunkIds.isEmpty()) continue
      if (groupChunkIds.all { reviewedIds.contains(it) }) {
        setFileGroupExpanded(fileGroupKey, false)
      }
    }
  }

  fun selectNext() = moveSelection(1)

  fun selectPrevious() = moveSelection(-1)

  // Moves through the visible items, with the overview as an extra slot before the first one.
  fun moveSelection(delta: Int) {
    val items = flattenedVisibleNavigationItems.value
    if (items.isEmpty()) return

    val selectedId = _selectedNavigationItemId.value
    val currentIndex =
      items.indexOfFirst { (_, item) -> selectedId != null && selectedId in item.chunkIds }
    // The overview counts as index -1 in a ring of size + 1 slots. With 3 items at index 2 and
    // delta 1, (2 + 1 + 1) mod 4 - 1 gives -1, the overview. With no match (-1) and delta -1, (-1)
    // mod 4 - 1 gives 2, the last item.
    val nextIndex = (currentIndex + 1 + delta).mod(items.size + 1) - 1

    if (nextIndex == -1) {
      selectNavigationOverviewEntry()
    } else {
      // Selecting with expandGroup opens the collapsed group and file group of the target.
      val (group, item) = items[nextIndex]
      selectNavigationEntry(group, item, true)
    }
  }

  /**
   * Selects the first entry after the current one that still has an unreviewed chunk, wrapping to
   * the start. If every entry is reviewed, the selection stays unchanged.
   */
  fun selectNextUncheckedItem() {
    val items = flattenedVisibleNavigationItems.value
    if (items.isEmpty()) return

    // Derive the current effective selected item for consistent anchoring.
    val selectedId = _selectedNavigationItemId.value
    val currentIdx =
      items.indexOfFirst { (_, item) -> selectedId != null && selectedId in item.chunkIds }
    val reviewedIds = reviewedNavigationItemIds.value

    // Forward search (after current selection)
    for (i in (currentIdx + 1) until items.size) {
      val (group, item) = items[i]
      if (!item.chunkIds.all { it in reviewedIds }) {
        selectNavigationEntry(group, item, true)
        return
      }
    }
    // Wrap search (from start up to current selection)
    for (i in 0 until currentIdx.coerceAtLeast(0)) {
      val (group, item) = items[i]
      if (!item.chunkIds.all { it in reviewedIds }) {
        selectNavigationEntry(group, item, true)
        return
      }
    }
  }

  /**
   * Subgroups without code elements pass through as they are. A subgroup whose code elements are
   * all reviewed is dropped together with its text, and the output lists each subgroup's text
   * before its code.
   */
  fun filterReviewedElements(elements: List<ContentPaneModel>): List<ContentPaneModel> {
    return elements
      .groupBySubgroup()
      .map { subgroup ->
        if (subgroup.codeElements.isEmpty()) subgroup
        else {
          val filteredCodes = subgroup.codeElements.filterNot { it.isReviewed }
          if (filteredCodes.isEmpty()) null else subgroup.copy(codeElements = filteredCodes)
        }
      }
      .filterNotNull()
      .flatMap { it.textElements + it.codeElements }
  }

  /**
   * Clears view state only; the reviewed chunk ids held in the review state are not touched.
   */
  fun reset() {
    _collapsedNavigationGroupIds.value = emptySet()
    _collapsedFileGroupKeys.value = emptySet()
    _selectedNavigationItemId.value = null
    _selectedNavigationGroupId.value = null
    _userToggledCodeDiffs.value = emptyMap()
  }

  /**
   * Disposal only resets the view state and does not cancel the scope running the derived flows.
   */
  override fun dispose() {
    reset()
  }
}
