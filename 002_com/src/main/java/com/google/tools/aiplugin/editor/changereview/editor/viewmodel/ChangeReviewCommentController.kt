/*
 * Keeps the review comments for a change-review editor in two places. Unsent drafts live in a
 * local map keyed by element id, while submitted threads live in the shared ChangeReviewState.
 * Creating a thread, or replying without resolving it, appends a user comment, sets the thread to
 * PENDING_AGENT_RESPONSE and launches respondToThreads on the given scope. That method runs the
 * agent inside the review conversation and folds the collected replies, section updates and
 * suggestion updates back into the state. Any requested thread that gets no reply and is still
 * pending receives a fallback error comment, so it does not stay in the loading state.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.DiffChunk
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

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.io.path.invariantSeparatorsPathString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Manages all comment-related state and logic for the ChangeReviewEditor. */
@StabilityInferred(parameters = 0)
class ChangeReviewCommentController(
  private val project: Project,
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
) : Disposable {

  /**
   * Drafts are kept apart from the shared state, so nothing here reaches the agent. Each key holds
   * a list of threads.
   */
  private val _pendingComments = MutableStateFlow<Map<String, List<CommentThread>>>(emptyMap())
  val pendingComments: StateFlow<Map<String, List<CommentThread>>> = _pendingComments.asStateFlow()
  /**
   * This reads the shared state directly, so every state.updateCommentThreads call below shows up
   * here.
   */
  val commentThreads: StateFlow<List<CommentThread>> = state.commentThreads

  fun addComment(comment: CommentThread, elementId: String = comment.targetId) {
    // Appends to the element's list and creates the list on first use. A thread whose id is
    // already present is not rejected.
    _pendingComments.update { it + (elementId to (it[elementId].orEmpty() + comment)) }
  }

  fun removeComment(commentId: String, elementId: String) {
    _pendingComments.update { current ->
      val threads = current[elementId] ?: return@update current
      // Removes every thread with that id. An unknown element leaves the map as it is.
      val newThreads = threads.filter { it.id != commentId }
      // An element whose last thread is removed is dropped from the map entirely. This keeps
      // getPendingComment returning null instead of finding an empty list.
      if (newThreads.isEmpty()) current - elementId else current + (elementId to newThreads)
    }
  }

  fun updateComment(comment: CommentThread, elementId: String = comment.targetId) {
    _pendingComments.update { current ->
      val threads = current[elementId] ?: return@update current
      // Replaces the thread in place by id and keeps the list order. Unlike addComment, this never
      // creates an entry for an element that is absent.
      val newThreads = threads.map { if (it.id == comment.id) comment else it }
      current + (elementId to newThreads)
    }
  }

  fun clearComments(elementId: String? = null) {
    // A null id clears every element; any other id clears only that element's drafts.
    if (elementId == null) _pendingComments.value = emptyMap()
    else _pendingComments.update { it - elementId }
  }

  /**
   * Each call adds another thread instead of replacing the old one, while getPendingComment reads
   * only the newest.
   */
  fun addPendingComment(key: String, text: String) {
    val comment =
      CommentThread(
        targetId = key,
        comments = listOf(ReviewComment(CommentAuthor.USER, text)),
      )
    addComment(comment, key)
  }

  fun removePendingComment(key: String) {
    clearComments(key)
  }

  fun clearPendingComments() {
    clearComments(null)
  }

  fun getPendingComment(key: String): String? {
    // Takes the last comment of the last thread. For example, addPendingComment("a", "x") followed
    // by addPendingComment("a", "y") returns "y".
    val thread = _pendingComments.value[key]?.lastOrNull() ?: return null
    return thread.comments.lastOrNull()?.text
  }

  fun createOverviewThread(
    targetId: String,
    anchors: List<CommentAnchor>,
    initialCommentText: String,
  ) {
    val initialComment = ReviewComment(CommentAuthor.USER, initialCommentText)
    val thread =
      CommentThread(
        targetId = targetId,
        anchors = anchors,
        comments = listOf(initialComment),
        status = CommentThreadStatus.PENDING_AGENT_RESPONSE,
      )
    // The thread must be in the state before the launch, because respondToThreads finds threads by
    // filtering the state on their ids.
    state.updateCommentThreads { it + thread }
    // The reply arrives asynchronously, so the caller returns while the thread is still pending.
    scope.launch { respondToThread(thread.id) }
  }

  fun createOverviewThread(
    targetId: String,
    selectedTextSnippet: String?,
    initialCommentText: String,
  ) {
    // A null snippet gives a thread with no anchors at all.
    val anchors =
      if (selectedTextSnippet != null) {
        listOf(
          CommentAnchor(
            targetType = CommentAnchor.TargetType.OVERVIEW_BLOCK,
            selectedTextSnippet = selectedTextSnippet,
          )
        )
      } else {
        emptyList()
      }
    createOverviewThread(targetId, anchors, initialCommentText)
  }

  fun createCardThread(
    targetId: String,
    targetType: CommentAnchor.TargetType,
    initialCommentText: String,
  ) {
    // Card threads take the same path as overview threads and differ only in the anchor's target
    // type.
    val anchors = listOf(CommentAnchor(targetType = targetType))
    createOverviewThread(targetId, anchors, initialCommentText)
  }

  fun createDiffThread(
    fileChange: FileChange? = null,
    diffChunk: DiffChunk? = null,
    lineIndex: Int? = null,
    side: DiffSide? = null,
    initialCommentText: String,
    targetId: String = fileChange?.path?.invariantSeparatorsPathString ?: "diff",
  ) {
    val type = CommentAnchor.TargetType.CODE_DIFF
    val filePath = fileChange?.path?.invariantSeparatorsPathString
    // A single line becomes a one-line range, so index 7 becomes 7..7. A null index leaves the
    // range null.
    val lineRange = lineIndex?.let { it..it }
    val renderedDiff = diffChunk?.toString()
    val anchor =
      CommentAnchor(
        targetType = type,
        filePath = filePath,
        side = side,
        lineRange = lineRange,
        selectedTextSnippet = renderedDiff,
      )
    createOverviewThread(targetId, listOf(anchor), initialCommentText)
  }

  fun createInlineThread(
    fileChange: FileChange? = null,
    diffChunk: DiffChunk? = null,
    side: DiffSide? = null,
    lineIndex: Int? = null,
    initialCommentText: String,
    targetId: String = fileChange?.path?.invariantSeparatorsPathString ?: "inline",
  ) {
    // This takes side before lineIndex, and createDiffThread takes them the other way round. They
    // are passed in the order that createDiffThread expects.
    createDiffThread(fileChange, diffChunk, lineIndex, side, initialCommentText, targetId)
  }

  fun sendThreadReply(
    threadId: String,
    text: String,
    action: CommentAction = CommentAction.NONE,
  ) {
    val userComment = ReviewComment(author = CommentAuthor.USER, text = text, action = action)
    // A resolving reply closes the thread without asking the agent. Any other action sets the
    // thread back to pending and starts a response.
    val isResolvedAction = action == CommentAction.RESOLVED_THREAD
    state.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          val newStatus =
            if (isResolvedAction) CommentThreadStatus.RESOLVED
            else CommentThreadStatus.PENDING_AGENT_RESPONSE
          thread.copy(comments = thread.comments + userComment, status = newStatus)
        } else {
          thread
        }
      }
    }
    if (!isResolvedAction) {
      scope.launch { respondToThread(threadId) }
    }
  }

  fun resolveThread(threadId: String) {
    // Only the status changes: no comment is added, the agent is not called, and an unknown id
    // changes nothing.
    state.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          thread.copy(status = CommentThreadStatus.RESOLVED)
        } else {
          thread
        }
      }
    }
  }

  fun reopenThread(threadId: String) {
    state.updateCommentThreads { threads ->
      threads.map { thread ->
        if (thread.id == threadId) {
          // Sets the thread back to OPEN without asking the agent again.
          thread.copy(status = CommentThreadStatus.OPEN)
        } else {
          thread
        }
      }
    }
  }

  /**
   * Handles agent responses for a batch of comment threads. Runs within a single conversation
   * context.
   *
   * @param threadIds The IDs of the threads to respond to.
   */
  suspend fun respondToThreads(threadIds: List<String>) {
    // This returns before the try, so the fallback in finally does not run for an empty list.
    if (threadIds.isEmpty()) return

    // Records the threads that received a reply, so finally can give the rest a fallback comment.
    val handledThreadIds = mutableSetOf<String>()
    // These vars are filled in by the receiver's callback while the agent runs, and they are read
    // after runInConversation returns.
    var section: List<UpdateChangeElementPayload> = emptyList()
    var suggestion: List<UpdateSuggestionPayload> = emptyList()
    var threadResponses: List<ThreadResponse> = emptyList()
    var agentResponse: String? = null
    try {
      val isPending = metadata.entryPoint == ChangeReviewEvent.EntryPoint.PENDING_CHANGES
      // An empty id counts as no conversation. Nothing runs, and every requested thread falls
      // through to the fallback in finally.
      val conversationId = metadata.reviewConversationId.takeIf { it.isNotEmpty() }
      val conversation =
        conversationId?.let {
          ConversationManager.getInstance(project).getConversation(it)
        }

      if (conversation != null) {
        // Snapshot of the requested threads, taken before the agent runs.
        val activeThreads = state.commentThreads.value.filter { it.id in threadIds }
        // Each callback overwrites all three lists, so the data from the last call wins.
        val dataReceiver = ThreadDataReceiver(isPending, activeThreads) { tr, us, ss ->
          threadResponses = tr
          section = us
          suggestion = ss
        }
        ChangeReviewCoordinator.getInstance(project).runInConversation(conversation) {
          agentResponse =
            respondToThreadsBlock(
              dataReceiver = dataReceiver,
              activeThreads = activeThreads,
              isPending = isPending,
              conversation = conversation,
            )
        }
      }

      // Update overall review data with any collected data
      if (section.isNotEmpty() || suggestion.isNotEmpty()) {
        // Updates are applied only if review data exists now. Inside the update, newer data is
        // preferred over this snapshot.
        state.changeReviewData.value?.let { reviewData ->
          state.setChangeReviewData { currentData ->
            val base = currentData ?: reviewData
            // Sections are applied first, then the suggestions are applied to the updated
            // document.
            val updatedDoc = ChangeReviewDocumentMutator.updateDocumentSections(base, section)
            ChangeReviewDocumentMutator.updateDocumentSuggestions(updatedDoc, suggestion)
          }
        }
      }

      if (threadResponses.isNotEmpty()) {
        // If the agent replies more than once to a thread, associateBy keeps only the last reply.
        val responsesById = threadResponses.associateBy { it.threadId }
        val threadIdSet = threadIds.toSet()
        state.updateCommentThreads { threads ->
          threads.map { thread ->
            val tr = responsesById[thread.id]
            // Replies for threads outside this batch are ignored.
            if (tr != null && thread.id in threadIdSet) {
              handledThreadIds.add(thread.id)
              val action = actionFor(tr.responsePattern)

              val agentComment =
                ReviewComment(CommentAuthor.AGENT, tr.replyCommentText, action = action)
              thread.copy(
                comments = thread.comments + agentComment,
                status = CommentThreadStatus.OPEN,
              )
            } else {
              thread
            }
          }
        }
      } else {
        // Fallback: If no tool call occurred but we have a text response and there is only 1 thread
        if (!agentResponse.isNullOrBlank() && threadIds.size == 1) {
          val targetId = threadIds.first()
          val replyText = agentResponse!! // Capture val for closure
          state.updateCommentThreads { threads ->
            threads.map { thread ->
              if (thread.id == targetId) {
                handledThreadIds.add(thread.id)
                thread.copy(
                  comments =
                    thread.comments +
                      ReviewComment(
                        author = CommentAuthor.AGENT,
                        text = replyText,
                        action = CommentAction.NONE,
                      ),
                  status = CommentThreadStatus.OPEN,
                )
              } else {
                thread
              }
            }
          }
        }
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine really stops instead of being logged as an
      // error.
      throw e
    } catch (e: Exception) {
      // Other failures are only logged. The affected threads then receive the fallback comment in
      // finally.
      Logger.getInstance(ChangeReviewCommentController::class.java)
        .warn("Error during respondToThreads execution", e)
    } finally {
      val unhandledThreadIds = threadIds.filterNot { it in handledThreadIds }
      // This is skipped when the coroutine has been cancelled, so cancelled threads keep their
      // pending status.
      if (unhandledThreadIds.isNotEmpty() && coroutineContext.isActive) {
        // Mark unanswered threads with an error comment and clear their stuck loading state
        val fallbackComment =
          ReviewComment(
            CommentAuthor.AGENT,
            ChangeReviewBundle.message("change.review.comments.error.fallback"),
            action = CommentAction.NONE,
          )
        state.updateCommentThreads { threads ->
          threads.map { thread ->
            if (thread.id in unhandledThreadIds && thread.status == CommentThreadStatus.PENDING_AGENT_RESPONSE) {
              thread.copy(
                comments = thread.comments + fallbackComment,
                status = CommentThreadStatus.OPEN,
              )
            } else {
              thread
            }
          }
        }
      }
    }
  }

  /** Handles agent response for a single thread. */
  suspend fun respondToThread(threadId: String) {
    // A single thread is treated as a batch of one, which makes the plain-text fallback apply.
    respondToThreads(listOf(threadId))
  }

  /** Maps the agent's response pattern to the action shown on its reply. */
  private fun actionFor(pattern: CommentResponsePattern): CommentAction =
    when (pattern) {
      CommentResponsePattern.RESPONSE_AND_PROPOSED_FIX -> CommentAction.ADDED_NEW_FIX
      CommentResponsePattern.RESPONSE_AND_DOC_UPDATE -> CommentAction.UPDATED_CONTENT
      CommentResponsePattern.RESPONSE_ONLY -> CommentAction.NONE
    }

  /** Cleans up all pending comments. */
  fun reset() {
    // Clears only the local drafts. Submitted threads in the shared state are left alone.
    _pendingComments.value = emptyMap()
  }

  /** Disposes the controller. */
  override fun dispose() {
    // Disposal clears the drafts but does not cancel scope, so a response that is already running
    // may still update the state.
    reset()
  }
}
