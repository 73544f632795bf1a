/*
 * Pairs a question for the user with a deferred answer. A tool call suspends in await until some
 * other party calls answer.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import kotlinx.coroutines.CompletableDeferred

/** Something a tool call waits for the user to answer; the conversation lists it until [answer] is called. */
open class UserRequest<T>(val key: UserRequestKey) {
  private val answer = CompletableDeferred<T>()

  val isAnswered: Boolean
    get() = answer.isCompleted

  fun answer(value: T) {
    // Only the first answer counts. complete returns false once the deferred is done, so later
    // values are dropped.
    answer.complete(value)
  }

  /**
   * Returns at once if already answered. Cancelling the waiting coroutine leaves the request
   * unanswered.
   */
  suspend fun await(): T = answer.await()
}

/** Asks the user whether a tool call may do what [request] says. */
class PermissionUserRequest(key: UserRequestKey, val request: PermissionRequest) : UserRequest<PermissionDecision>(key)
