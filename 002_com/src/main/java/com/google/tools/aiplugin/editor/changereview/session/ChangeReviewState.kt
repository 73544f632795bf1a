/*
 * Keeps the observable state of one change review session, with each part held in its own
 * MutableStateFlow and exposed only as a read-only StateFlow. The set methods replace a value
 * outright, while the update methods apply a transform through StateFlow.update. Every
 * ChangeReviewData that gets stored passes through attachFileChanges with the session's
 * fileChanges, both at construction and on each set. The companion's from rebuilds a state from
 * PersistedData by copying each field one to one.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DraftComment
import com.google.tools.aiplugin.editor.changereview.model.CommitDetails
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.attachFileChanges
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the observable state of a change review session.
 *
 * Each part of the state is exposed as a [StateFlow] and updated atomically.
 */
class ChangeReviewState(
  val fileChanges: List<FileChange>,
  changeReviewData: ChangeReviewData? = null,
  suggestionFixStates: Map<String, FixState> = emptyMap(),
  generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED,
  inProgressThemes: Set<String> = emptySet(),
  reviewedItemIds: Set<String> = emptySet(),
  editedFixPrompts: Map<String, String> = emptyMap(),
  commentThreads: List<CommentThread> = emptyList(),
  draftComments: List<DraftComment> = emptyList(),
  val commits: List<CommitDetails> = emptyList(),
) {
  private val _draftComments = MutableStateFlow(draftComments)
  val draftComments = _draftComments.asStateFlow()

  /**
   * StateFlow.update retries the transform whenever another writer changes the value first, so the
   * transform can run more than once and should have no side effects.
   */
  fun updateDraftComments(transform: (List<DraftComment>) -> List<DraftComment>) = _draftComments.update(transform)

  fun setDraftComments(drafts: List<DraftComment>) {
    _draftComments.value = drafts
  }

  private val _commentThreads = MutableStateFlow(commentThreads)
  val commentThreads = _commentThreads.asStateFlow()

  /**
   * A null initial value stays null, and a non-null one is stored with this session's fileChanges
   * already attached.
   */
  private val _changeReviewData = MutableStateFlow(changeReviewData?.attachFileChanges(fileChanges))
  val changeReviewData = _changeReviewData.asStateFlow()

  private val _suggestionFixStates = MutableStateFlow(suggestionFixStates)
  val suggestionFixStates = _suggestionFixStates.asStateFlow()

  private val _generationProgress = MutableStateFlow(generationProgress)
  val generationProgress = _generationProgress.asStateFlow()

  private val _inProgressThemes = MutableStateFlow(inProgressThemes)
  val inProgressThemes = _inProgressThemes.asStateFlow()

  private val _reviewedItemIds = MutableStateFlow(reviewedItemIds)
  val reviewedItemIds = _reviewedItemIds.asStateFlow()

  private val _editedFixPrompts = MutableStateFlow(editedFixPrompts)
  val editedFixPrompts = _editedFixPrompts.asStateFlow()

  fun setCommentThreads(threads: List<CommentThread>) {
    _commentThreads.value = threads
  }

  fun updateCommentThreads(transform: (List<CommentThread>) -> List<CommentThread>) =
    _commentThreads.update(transform)

  /**
   * The transform receives the current value, which can be null, and must return a non-null value.
   * That result is then attached to fileChanges, so a stored value never lacks the session's file
   * changes.
   */
  fun setChangeReviewData(transform: (ChangeReviewData?) -> ChangeReviewData) =
    _changeReviewData.update { transform(it).attachFileChanges(fileChanges) }

  fun setChangeReviewDataAndInProgressThemes(
    transform: (ChangeReviewData?) -> Pair<ChangeReviewData, Set<String>>
  ) {
    // The themes are assigned inside the update lambda, before the new data is stored. Collectors
    // of inProgressThemes can therefore see the new set before changeReviewData changes. On a
    // retry, the themes are written again from the latest transform result.
    setChangeReviewData { current ->
      transform(current).let {
        _inProgressThemes.value = it.second
        it.first
      }
    }
  }

  fun updateFixState(id: String, fixState: FixState) = updateFixState(listOf(id), fixState)

  /**
   * Map plus overwrites existing keys. For example, {a=X} with ids [a, b] and fixState Y gives
   * {a=Y, b=Y}. Empty ids leave the map equal to before, and StateFlow does not emit a value equal
   * to the current one.
   */
  fun updateFixState(ids: List<String>, fixState: FixState) =
    _suggestionFixStates.update { states -> states + ids.associateWith { fixState } }

  fun setGenerationProgress(value: ReviewGenerationProgress) {
    _generationProgress.value = value
  }

  fun setItemsReviewState(itemIds: Collection<String>, reviewed: Boolean) {
    // Marking items reviewed adds them, and unmarking removes them. For example, {a, b} with
    // itemIds [b, c] and reviewed=false gives {a}. Duplicate ids collapse because the value is a
    // set.
    _reviewedItemIds.update { ids -> if (reviewed) ids + itemIds else ids - itemIds.toSet() }
  }

  fun setItemReviewState(itemId: String, reviewed: Boolean) = setItemsReviewState(listOf(itemId), reviewed)

  /**
   * A later prompt for the same id replaces the earlier one.
   */
  fun setEditedFixPrompt(id: String, fixPrompt: String) = _editedFixPrompts.update { it + (id to fixPrompt) }

  /**
   * Clearing an id that has no edited prompt leaves the map unchanged.
   */
  fun clearEditedFixPrompt(id: String) = _editedFixPrompts.update { it - id }

  companion object {
    /**
     * changeReviewData goes through the constructor, so the persisted data gets fileChanges
     * attached again in the same way as new data.
     */
    fun from(persistedData: PersistedData) =
      ChangeReviewState(
        fileChanges = persistedData.fileChanges,
        changeReviewData = persistedData.changeReviewData,
        suggestionFixStates = persistedData.suggestionFixStates,
        generationProgress = persistedData.generationProgress,
        inProgressThemes = persistedData.inProgressThemes,
        reviewedItemIds = persistedData.reviewedItemIds,
        editedFixPrompts = persistedData.editedFixPrompts,
        commentThreads = persistedData.commentThreads,
        draftComments = persistedData.draftComments,
        commits = persistedData.commits,
      )
  }
}
