/*
 * Exposes as a flow whether sharing the project's context still needs the user's approval, and
 * records that approval.
 */
package com.google.studiobot.controller

import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow

/** Whether the user must approve sharing the project's context with models first, and the approval. */
interface ContextSharingSettingProvider {
  val requiresApproval: Flow<Boolean>

  /** Shares context from now on. */
  fun setShared()

  companion object {
    // An application service, looked up by this interface.
    fun getInstance(): ContextSharingSettingProvider = service()
  }
}
