/*
 * Serializes work per review conversation and routes tool results to the turn in progress. Each
 * conversation id gets a Mutex on first use, and jobs holding it run one at a time. Inside a job,
 * a turn registers its receiver, so tools can look it up by conversation id through
 * getDataReceiver. The lock is not reentrant, so a block must not call runInConversation again for
 * the same conversation.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A job's hold on its review conversation: the review tools that the turns run in [withDataReceiver] call report to its receiver. */
interface ChangeReviewCoordinatorContext {
  suspend fun <T> withDataReceiver(receiver: ChangeReviewToolReceiver, block: suspend () -> T): T
}

/**
 * Runs the jobs of review conversations one after another per conversation, and hands the review
 * tools of a conversation the receiver of its running turn.
 */
class ChangeReviewCoordinator(private val project: Project, private val coroutineScope: CoroutineScope) {
  /**
   * Mutexes are never removed; there is one per conversation id seen.
   */
  private val queues = ConcurrentHashMap<String, Mutex>()

  @PublishedApi internal val receivers = ConcurrentHashMap<String, ChangeReviewToolReceiver>()

  /** Queues [job] on [conversation]'s queue. */
  fun launchInConversation(conversation: Conversation, job: suspend (ChangeReviewCoordinatorContext) -> Unit): Job =
    coroutineScope.launch { runInConversation(conversation) { job(this) } }

  /** Runs [block] once the jobs queued before it on [conversation] are done. */
  suspend fun <T> runInConversation(conversation: Conversation, block: suspend ChangeReviewCoordinatorContext.() -> T): T =
    queues.computeIfAbsent(conversation.id) { Mutex() }.withLock { Context(conversation.id).block() }

  /** The receiver of the turn running in conversation [conversationId], if it is a [T]. */
  inline fun <reified T> getDataReceiver(conversationId: String): T? = receivers[conversationId] as? T

  /**
   * Bound to one conversation id, so a job only ever sets the receiver of its own conversation.
   */
  private inner class Context(private val conversationId: String) : ChangeReviewCoordinatorContext {
    override suspend fun <T> withDataReceiver(receiver: ChangeReviewToolReceiver, block: suspend () -> T): T {
      receivers[conversationId] = receiver
      try {
        return block()
      } finally {
        // The two-argument remove clears the entry only if it still holds this receiver.
        receivers.remove(conversationId, receiver)
      }
    }
  }

  companion object {
    fun getInstance(project: Project): ChangeReviewCoordinator = project.service()
  }
}
