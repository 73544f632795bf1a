/*
 * Keeps draft comments and comment threads in the shared ChangeReviewState and tracks the active
 * comment in its own flow. Drafts are saved, edited and then submitted one at a time or in bulk.
 * Submitting turns a draft into a new thread or a reply on an existing one, marks it
 * PENDING_AGENT_RESPONSE and launches respondToThreads on the given scope. That method asks the
 * agent through the review conversation and writes its replies and document updates back into the
 * state. Any requested thread still pending afterwards gets an error comment and is reopened,
 * unless the coroutine was cancelled.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.diff.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePattern
import com.google.tools.aiplugin.editor.changereview.agent.tools.ThreadResponse
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Manages all stateful comment behaviors for the change review UI.
 *
 * It manages draft comments, comment threads and the active comment.
 * Mutations are broadcasted through [ChangeReviewState] as the central store.
 */
class ChangeReviewCommentController(
  private val project: Project,
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
) : Disposable {

  /**
   * These are the state's own flows. Reads here use `.value` snapshots, and every write goes
   * through the state's update and set functions.
   */
  val draftComments = state.draftComments
  val commentThreads = state.commentThreads

  /**
   * The active comment lives only in this controller, not in ChangeReviewState, and reset clears
   * it.
   */
  private val _activeComment = MutableStateFlow<ActiveComment?>(null)
  val activeComment: StateFlow<ActiveComment?> = _activeComment.asStateFlow()

  /**
   * Activating a comment replaces whichever comment was active. Deactivating clears the value only
   * if this comment is still the active one, so a late deactivation of comment A cannot clear
   * comment B that became active in the meantime.
   */
  fun setCommentActive(comment: ActiveComment, active: Boolean) {
    if (active) {
      _activeComment.value = comment
    }
    else {
      _activeComment.update { current ->
        if (current?.commentId == comment.commentId) null else current
      }
    }
  }

  // Draft Comment Management

  fun saveDraft(
    targetId: String,
    anchors: List<CommentAnchor>? = null,
    text: String,
    existingThreadId: String? = null,
    draftId: String? = null,
  ): DraftComment {
    // Every branch of the update lambda assigns this, so it is set by the time the update returns.
    lateinit var savedDraft: DraftComment
    state.updateDraftComments { drafts ->
      if (draftId != null) {
        val existingIndex = drafts.indexOfFirst { it.id == draftId }
        if (existingIndex >= 0) {
          val existing = drafts[existingIndex]
          val updatedDraft = existing.copy(
            text = text,
            anchors = anchors ?: existing.anchors,
          )
          savedDraft = updatedDraft
          drafts.mapIndexed { index, draft -> if (index == existingIndex) updatedDraft else draft }
        }
        else {
          val newDraft = DraftComment(
            targetId = targetId,
            text = text,
            anchors = anchors ?: emptyList(),
            existingThreadId = existingThreadId,
            id = draftId,
          )
          savedDraft = newDraft
          drafts + newDraft
        }
      }
      else {
        val newDraft = DraftComment(
          targetId = targetId,
          text = text,
          anchors = anchors ?: emptyList(),
          existingThreadId = existingThreadId,
        )
        savedDraft = newDraft
        drafts + newDraft
      }
    }
    return savedDraft
  }

  /**
   * The parent thread is looked up first; if it is gone, the existing draft's target and anchors
   * are used instead. The reply is still saved with threadId as its parent, even when that thread
   * is missing. If neither the thread nor the draft is found, the method logs a warning and throws
   * IllegalArgumentException.
   */
  fun saveDraftReply(threadId: String, text: String, draftId: String? = null): DraftComment {
    val thread = commentThreads.value.find { it.id == threadId }
    val existingDraft = if (draftId != null) draftComments.value.find { it.id == draftId } else null

    val targetId = thread?.targetId ?: existingDraft?.targetId
    val anchors = thread?.anchors ?: existingDraft?.anchors ?: emptyList()

    if (targetId == null) {
      Logger.getInstance(ChangeReviewCommentController::class.java)
        .warn("Cannot save draft reply: Parent comment thread $threadId not found")
      throw IllegalArgumentException("Cannot save draft reply: Parent comment thread '$threadId' not found")
    }

    return saveDraft(targetId, anchors, text, threadId, draftId)
  }

  fun removeDraft(draftId: String) {
    state.updateDraftComments { drafts ->
      drafts.filterNot { it.id == draftId }
    }
  }

  /**
   * This returns only top-level drafts for the target. Replies are excluded and are fetched by
   * thread through getDraftRepliesForThread.
   */
  fun getDraftsForTarget(targetId: String): List<DraftComment> =
    draftComments.value.filter { it.targetId == targetId && it.existingThreadId == null }

  fun getDraftRepliesForThread(threadId: String): List<DraftComment> =
    draftComments.value.filter { it.existingThreadId == threadId }

  fun clearAllDrafts() {
    state.setDraftComments(emptyList())
  }

  /**
   * An unknown draftId does nothing. A reply whose parent thread still exists goes through
   * sendThreadReply, which also starts the agent. Otherwise, including a reply whose parent has
   * vanished, the draft becomes a new thread with its own anchors. In both paths the draft is
   * removed.
   */
  fun submitDraft(draftId: String) {
    val draft = draftComments.value.firstOrNull { it.id == draftId } ?: return
    val existingThreadId = draft.existingThreadId
    if (existingThreadId != null) {
      val thread = commentThreads.value.firstOrNull { it.id == existingThreadId }
      if (thread != null) {
        sendThreadReply(existingThreadId, draft.text)
        removeDraft(draftId)
        return
      }
    }

    createThread(draft.targetId, draft.anchors, draft.text)
    removeDraft(draftId)
  }

  /**
   * Works on a snapshot of the drafts taken at entry. Each draft id is paired up front with a
   * fresh id for the thread it may create.
   */
  fun submitAllDrafts() {
    val draftsToSubmit = state.draftComments.value
    if (draftsToSubmit.isEmpty()) return

    val newThreadIdByDraftId = draftsToSubmit.associate { draft ->
      draft.id to UUID.randomUUID().toString()
    }
    var targetThreadIds = emptyList<String>()

    // threadIndexMap lets a reply find its thread by position, including threads created earlier
    // in this same loop. promotedThreadsByOldParentId sends later replies to a missing parent into
    // the thread the first such reply created. For example, drafts R1 and R2 both reply to a
    // deleted thread T: R1 creates thread N and maps T to N, then R2 resolves to N and is appended
    // there. The result is one thread holding two user comments.
    state.updateCommentThreads { currentThreads ->
      val localSubmittedThreadIds = mutableSetOf<String>()
      val newThreadList = currentThreads.toMutableList()
      val threadIndexMap = newThreadList.mapIndexed { index, thread -> thread.id to index }.toMap().toMutableMap()
      val promotedThreadsByOldParentId = mutableMapOf<String, String>()

      for (draft in draftsToSubmit) {
        // Top-level drafts get a null target here, so each of them always starts a new thread.
        val effectiveTargetId = draft.existingThreadId?.let { promotedThreadsByOldParentId[it] ?: it }
        val targetThreadIndex = effectiveTargetId?.let { threadIndexMap[it] }

        if (targetThreadIndex != null) {
          val targetThread = newThreadList[targetThreadIndex]
          // Appending a reply sets the thread to PENDING_AGENT_RESPONSE even if it was RESOLVED
          // before.
          newThreadList[targetThreadIndex] = targetThread.copy(
            comments = targetThread.comments + ReviewComment(
              author = CommentAuthor.USER,
              text = draft.text,
              actionTaken = CommentAction.NONE,
            ),
            status = CommentThreadStatus.PENDING_AGENT_RESPONSE,
          )
          // This set removes duplicates, so a thread that receives several replies is sent to the
          // agent only once.
          localSubmittedThreadIds.add(targetThread.id)
        }
        else {
          val requestedNewThread = CommentThread(
            targetId = draft.targetId,
            id = newThreadIdByDraftId.getValue(draft.id),
            anchors = draft.anchors,
            comments = listOf(
              ReviewComment(
                author = CommentAuthor.USER,
                text = draft.text,
                actionTaken = CommentAction.NONE,
              ),
            ),
            status = CommentThreadStatus.PENDING_AGENT_RESPONSE,
          )
          newThreadList.add(requestedNewThread)
          threadIndexMap[requestedNewThread.id] = newThreadList.size - 1
          localSubmittedThreadIds.add(requestedNewThread.id)
          if (draft.existingThreadId != null) {
            promotedThreadsByOldParentId[draft.existingThreadId] = requestedNewThread.id
          }
        }
      }

      // The list is captured inside the lambda and read after the update returns.
      targetThreadIds = localSubmittedThreadIds.toList()
      newThreadList.toList()
    }

    // Only the snapshotted drafts are removed, compared with `==`, so drafts added after the
    // snapshot survive.
    val draftsToSubmitSet = draftsToSubmit.toSet()
    state.updateDraftComments { currentDrafts ->
      currentDrafts.filterNot { it in draftsToSubmitSet }
    }

    // All touched threads are batched into a single agent call.
    if (targetThreadIds.isNotEmpty()) {
      scope.launch {
        respondToThreads(targetThreadIds)
      }
    }
  }

  /**
   * Detaches draft replies whose parent thread no longer exists. A single orphaned reply gets its
   * [DraftComment.existingThreadId] cleared; several replies to the same missing parent are pointed
   * at a new shared id so they stay grouped.
   */
  fun promoteOrphanedDraftReplies() {
    // The set of live thread ids is taken before the draft update and is used both to count
    // orphans and to rewrite them.
    val currentThreadIds = state.commentThreads.value.map { it.id }.toSet()
    state.updateDraftComments { currentDrafts ->
      val promotedParentIdByOldThreadId = mutableMapOf<String, String>()
      // Counts the orphaned replies per missing parent. For example, two replies to missing X and
      // one reply to missing Y give the counts {X: 2, Y: 1}.
      val orphanedDraftParentCounts = currentDrafts.mapNotNull { draft ->
        draft.existingThreadId.takeUnless { it in currentThreadIds }
      }.groupingBy { it }.eachCount()

      currentDrafts.map { draft ->
        val parentId = draft.existingThreadId
        if (parentId != null && parentId !in currentThreadIds) {
          if (orphanedDraftParentCounts[parentId] == 1) {
            draft.copy(existingThreadId = null)
          }
          else {
            // getOrPut gives every reply to the same missing parent the same new id within this
            // call. That id matches no thread, so submitAllDrafts later builds one thread from the
            // first reply and appends the rest to it.
            val promotedParentId = promotedParentIdByOldThreadId.getOrPut(parentId) { UUID.randomUUID().toString() }
            draft.copy(existingThreadId = promotedParentId)
          }
        }
        else draft
      }
    }
  }

  // Comment Thread Management

  fun createThread(
    targetId: String,
    anchors: List<CommentAnchor>,
    initialCommentText: String,
  ) {
    // CommentThread supplies the id, and the thread is added to the state before the launch, so
    // respondToThreads finds it in commentThreads.
    val newThread = CommentThread(
      targetId = targetId,
      anchors = anchors,
      comments = listOf(ReviewComment(author = CommentAuthor.USER, text = initialCommentText)),
      status = CommentThreadStatus.PENDING_AGENT_RESPONSE
    )

    state.updateCommentThreads { currentThreads ->
      currentThreads + newThread
    }

    scope.launch {
      respondToThread(newThread.id)
    }
  }

  fun createOverviewThread(
    targetId: String,
    selectedTextSnippet: String?,
    initialCommentText: String,
  ) {
    // An anchor is added only when a snippet was selected; otherwise the thread has an empty
    // anchor list.
    createThread(
      targetId = targetId,
      anchors = listOfNotNull(
        selectedTextSnippet?.let {
          CommentAnchor(
            targetType = CommentAnchor.TargetType.OVERVIEW_BLOCK,
            quotedSnippet = it,
          )
        },
      ),
      initialCommentText = initialCommentText,
    )
  }

  fun createCardThread(
    targetId: String,
    targetType: CommentAnchor.TargetType,
    initialCommentText: String,
  ) {
    val anchor = CommentAnchor(
      targetType = targetType
    )
    createThread(targetId, listOf(anchor), initialCommentText)
  }

  /**
   * targetId defaults to the file path with forward slashes, or "diff" when there is no file. A
   * line index becomes a one-line range, so 12 becomes 12..12. Null arguments leave those anchor
   * fields unset.
   */
  fun createDiffThread(
    fileChange: FileChange? = null,
    diffChunk: DiffChunk? = null,
    lineIndex: Int? = null,
    side: DiffSide? = null,
    initialCommentText: String,
    targetId: String = fileChange?.path?.invariantSeparatorsPathString ?: "diff",
  ) {
    val anchor = CommentAnchor(
      targetType = CommentAnchor.TargetType.CODE_DIFF,
      filePath = fileChange?.path?.invariantSeparatorsPathString,
      diffSide = side,
      lineRange = lineIndex?.let { it..it },
      diffHunk = diffChunk?.toUnifiedString()
    )
    createThread(targetId, listOf(anchor), initialCommentText)
  }

  /**
   * Behaves the same as createDiffThread apart from the parameter order and the default targetId
   * of "inline".
   */
  fun createInlineThread(
    fileChange: FileChange? = null,
    diffChunk: DiffChunk? = null,
    side: DiffSide? = null,
    lineIndex: Int? = null,
    initialCommentText: String,
    targetId: String = fileChange?.path?.invariantSeparatorsPathString ?: "inline",
  ) = createDiffThread(
    fileChange = fileChange,
    diffChunk = diffChunk,
    lineIndex = lineIndex,
    side = side,
    initialCommentText = initialCommentText,
    targetId = targetId
  )

  /**
   * A reply with RESOLVED_THREAD records the comment and closes the thread without asking the
   * agent. Any other action marks the thread pending and starts the agent.
   */
  fun sendThreadReply(
    threadId: String,
    text: String,
    action: CommentAction = CommentAction.NONE,
  ) {
    state.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          val isResolved = action == CommentAction.RESOLVED_THREAD
          val newStatus = if (isResolved) CommentThreadStatus.RESOLVED else CommentThreadStatus.PENDING_AGENT_RESPONSE
          thread.copy(
            comments = thread.comments + ReviewComment(
              author = CommentAuthor.USER, text = text, actionTaken = action
            ),
            status = newStatus,
          )
        }
        else {
          thread
        }
      }
    }

    // Trigger agent response unless user just closed it
    if (action != CommentAction.RESOLVED_THREAD) {
      scope.launch {
        respondToThread(threadId)
      }
    }
  }

  /**
   * Only the status changes: no comment is added and the agent is not called. reopenThread works
   * the same way but sets OPEN.
   */
  fun resolveThread(threadId: String) {
    state.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          thread.copy(status = CommentThreadStatus.RESOLVED)
        }
        else {
          thread
        }
      }
    }
  }

  fun reopenThread(threadId: String) {
    state.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          thread.copy(status = CommentThreadStatus.OPEN)
        }
        else {
          thread
        }
      }
    }
  }

  /**
   * Invokes the agent to generate a response to one or more comment threads.
   * Automatically updates the thread states with the agent's replies and any suggested
   * document modifications.
   *
   * @param threadIds A list of thread identifiers to respond to. Multiple IDs allow
   *                  batching threads (e.g. all submitted drafts) into a single agent
   *                  invocation.
   */
  suspend fun respondToThreads(threadIds: List<String>) {
    // handledThreadIds collects the threads that received an agent reply; the finally block uses
    // it to decide which threads get the error fallback.
    if (threadIds.isEmpty()) return
    val handledThreadIds = mutableSetOf<String>()
    try {
      val isUncommitted = isUncommittedReview()

      var updatedSections: List<DocumentSectionItem> = emptyList()
      var updatedSuggestions: List<DocumentSuggestionItem> = emptyList()
      var threadResponses: List<ThreadResponse> = emptyList()
      var textFallbackResponse: String? = null

      val reviewConversationId = metadata.reviewConversationId
      // An empty conversation id counts as no conversation. In that case nothing is called, every
      // result stays empty, and the finally block posts the fallback error to the pending threads.
      val conversationId = reviewConversationId.takeIf { it.isNotEmpty() }
      val conversation = conversationId?.let {
        ConversationManager.getInstance(project).getConversation(it)
      }

      if (conversation != null) {
        // This is a snapshot taken now, and its order follows the state's list rather than
        // threadIds.
        val threadsWithContext = commentThreads.value.filter { threadIds.contains(it.id) }
        // Collects the agent's tool output into the local results above
        val dataReceiver = object : ThreadDataReceiver {
          override fun reviewsUncommittedChanges(): Boolean = isUncommitted

          override fun threadContext(): List<CommentThread> = threadsWithContext

          override fun onThreadResponses(responses: List<ThreadResponse>) {
            threadResponses = responses
          }

          override fun onSectionUpdates(updates: List<DocumentSectionItem>) {
            updatedSections = updates
          }

          override fun onSuggestionUpdates(updates: List<DocumentSuggestionItem>) {
            updatedSuggestions = updates
          }
        }

        // The return value is used only when the agent sent no structured thread responses.
        ChangeReviewCoordinator.getInstance(project).runInConversation(conversation) {
          textFallbackResponse = ChangeReviewCommentAgent.respondToComments(
            dataReceiver = dataReceiver,
            threads = threadsWithContext,
            isUncommitted = isUncommitted,
            conversation = conversation,
          )
        }
      }

      // Document updates are applied only when review data exists. base falls back to the earlier
      // snapshot when it is null, and sections are applied before suggestions.
      if (updatedSections.isNotEmpty() || updatedSuggestions.isNotEmpty()) {
        state.changeReviewData.value?.let { currentData ->
          state.setChangeReviewData { base ->
            val updatedDoc = ChangeReviewDocumentMutator.updateDocumentSections(base ?: currentData, updatedSections)
            ChangeReviewDocumentMutator.updateDocumentSuggestions(updatedDoc, updatedSuggestions)
          }
        }
      }

      // Responses are matched by thread id, and only for requested threads; replies for any other
      // thread are ignored. Each matched thread gets the agent comment, with its action mapped
      // from the response pattern, and is set to OPEN.
      if (threadResponses.isNotEmpty()) {
        val responsesById = threadResponses.associateBy { it.threadId }
        val requestedThreadIds = threadIds.toSet()
        state.updateCommentThreads { threads ->
          threads.map { thread ->
            val response = responsesById[thread.id]
            if (response != null && requestedThreadIds.contains(thread.id)) {
              handledThreadIds += thread.id
              thread.copy(
                comments = thread.comments + ReviewComment(
                  author = CommentAuthor.AGENT,
                  text = response.replyCommentText,
                  actionTaken = actionFor(response.responsePattern),
                ),
                status = CommentThreadStatus.OPEN,
              )
            }
            else {
              thread
            }
          }
        }
      }
      else {
        // Free-text output is attached only when exactly one thread was requested, because with
        // several threads it cannot be assigned to one of them. Blank text is ignored. Unhandled
        // threads then fall through to the error fallback.
        textFallbackResponse?.takeIf { it.isNotBlank() }?.let { fallbackText ->
          if (threadIds.size == 1) {
            val targetThreadId = threadIds.first()
            state.updateCommentThreads { threads ->
              threads.map {
                if (it.id == targetThreadId) {
                  handledThreadIds += it.id
                  it.copy(
                    comments = it.comments + ReviewComment(
                      author = CommentAuthor.AGENT,
                      text = fallbackText,
                      actionTaken = CommentAction.NONE,
                    ),
                    status = CommentThreadStatus.OPEN,
                  )
                }
                else {
                  it
                }
              }
            }
          }
        }
      }
    }
    catch (e: CancellationException) {
      // Rethrowing keeps coroutine cancellation working. Other exceptions are only logged, since
      // this runs inside a launched coroutine.
      throw e
    }
    catch (e: Exception) {
      Logger.getInstance(ChangeReviewCommentController::class.java).warn("Error during respondToThreads execution", e)
    }
    finally {
      // Requested threads that got no reply and are still PENDING_AGENT_RESPONSE receive a
      // localized error comment and are reopened. For example, with [A, B] requested and only A
      // answered, B gets the error comment. Threads whose status changed meanwhile, such as ones
      // the user resolved, are left alone, and nothing is written after cancellation.
      val unrespondedThreadIds = threadIds.filterNot { it in handledThreadIds }
      if (unrespondedThreadIds.isNotEmpty() && coroutineContext.isActive) {
        state.updateCommentThreads { threads ->
          threads.map {
            if (it.id in unrespondedThreadIds && it.status == CommentThreadStatus.PENDING_AGENT_RESPONSE) {
              it.copy(
                comments = it.comments + ReviewComment(
                  author = CommentAuthor.AGENT,
                  text = ChangeReviewBundle.message("change.review.comments.error.fallback"),
                  actionTaken = CommentAction.NONE,
                ),
                status = CommentThreadStatus.OPEN,
              )
            }
            else it
          }
        }
      }
    }
  }

  suspend fun respondToThread(threadId: String) {
    respondToThreads(listOf(threadId))
  }

  /**
   * Determines if the current review session is targeting uncommitted/local changes.
   */
  private fun isUncommittedReview(): Boolean {
    // This `when` is an expression with no else branch, so every entry point needs an arm here.
    return when (metadata.entryPoint) {
      ChangeReviewEvent.EntryPoint.PENDING_CHANGES,
      ChangeReviewEvent.EntryPoint.AGENT_CHAT_PENDING_CHANGES,
      ChangeReviewEvent.EntryPoint.AGENT_DRAWER -> true
      ChangeReviewEvent.EntryPoint.COMMIT_HISTORY,
      ChangeReviewEvent.EntryPoint.AGENT_CHAT_COMMIT_HISTORY,
      ChangeReviewEvent.EntryPoint.RESTORED -> false
    }
  }

  /**
   * Maps a [CommentResponsePattern] to a [CommentAction].
   */
  private fun actionFor(pattern: CommentResponsePattern): CommentAction = when (pattern) {
    // The chosen action is stored on the agent's comment, recording what the agent did besides
    // replying.
    CommentResponsePattern.RESPONSE_ONLY -> CommentAction.NONE
    CommentResponsePattern.RESPONSE_AND_DOC_UPDATE -> CommentAction.UPDATED_CONTENT
    CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX -> CommentAction.ADDED_NEW_FIX
  }

  /**
   * Only the active comment is cleared; drafts and threads stay in ChangeReviewState.
   */
  fun reset() {
    _activeComment.value = null
  }

  override fun dispose() {
    reset()
  }
}
