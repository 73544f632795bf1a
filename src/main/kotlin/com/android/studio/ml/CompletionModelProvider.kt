/*
 * Declares the extension point for completion model providers and an application service that
 * picks the one in use. Callers read that provider's state to learn whether completion can run.
 */
package com.android.studio.ml

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName

/** A provider of the model that completes code in the editor, and whether it can run. */
interface CompletionModelProvider {
  /**
   * Ready, or blocked with a reason to show.
   */
  val state: State

  sealed interface State {
    data object Ready : State

    /** The provider cannot run until [reason] is dealt with, such as signing in. */
    data class MissingRequirements(val reason: String) : State
  }

  companion object {
    /**
     * Providers registered under this id make up the extension list.
     */
    val EP_NAME: ExtensionPointName<CompletionModelProvider> = ExtensionPointName.create("com.android.sml.completionModelProvider")
  }
}

/** The completion model provider in use: the first registered one. */
@Service(Service.Level.APP)
class ActiveCompletionModelProvider {
  /**
   * Null when no provider is registered; with several, registration order decides.
   */
  fun currentOrNull(): CompletionModelProvider? = CompletionModelProvider.EP_NAME.extensionList.firstOrNull()

  companion object {
    // One instance for the whole application.
    fun getInstance(): ActiveCompletionModelProvider = service()
  }
}
