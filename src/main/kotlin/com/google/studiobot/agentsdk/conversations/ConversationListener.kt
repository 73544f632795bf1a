/*
 * Declares the callbacks that follow the plug-in's conversations: listeners for one conversation's
 * events, project-wide listeners registered on an extension point, and the slash command type.
 * Every callback has an empty default body, so an implementer overrides only the ones it needs.
 * Events reach the typed methods only through the dispatch in onEvent.
 */
package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.extensions.ExtensionPointName

/** Hears the events of a conversation, in the order they happen; [onEvent] hands each to its own method. */
interface ConversationListener {
  /**
   * Overriding this method replaces the dispatch, so the typed callbacks below then fire only if
   * the override calls them or calls super.
   */
  fun onEvent(event: ConversationEvent) {
    // An event kind not listed here falls to the else branch and is dropped, so a new kind needs
    // its own branch before any listener can hear it.
    when (event) {
      is ConversationEvent.UserQueryStarted -> onUserQueryStarted(event)
      is ConversationEvent.UserQueryFinished -> onUserQueryFinished(event)
      is ConversationEvent.PlanModeProceedClicked -> onPlanModeProceedClicked(event)
      is ConversationEvent.ToolCallFinished -> onToolCallFinished(event)
      is ConversationEvent.ModelRequestStarted -> onModelRequestStarted(event)
      is ConversationEvent.ModelResponseReceived -> onModelResponseReceived(event)
      is ConversationEvent.ModelRequestFailed -> onModelRequestFailed(event)
      is ConversationEvent.ModelInteractionFinished -> onModelInteractionFinished(event)
      is ConversationEvent.PermissionEvaluated -> onPermissionEvaluated(event)
      else -> {}
    }
  }

  fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {}

  fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {}

  fun onPlanModeProceedClicked(event: ConversationEvent.PlanModeProceedClicked) {}

  fun onToolCallFinished(event: ConversationEvent.ToolCallFinished) {}

  fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) {}

  fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {}

  fun onModelRequestFailed(event: ConversationEvent.ModelRequestFailed) {}

  fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {}

  fun onPermissionEvaluated(event: ConversationEvent.PermissionEvaluated) {}
}

/** Hears conversations come and go; registered on [EP_NAME]. */
interface ConversationManagerListener {
  /**
   * Fires for every conversation the manager builds afresh, ephemeral ones included; conversations
   * read back from disk arrive through onConversationLoaded instead.
   */
  fun onConversationCreated(conversation: Conversation) {}

  fun onConversationLoaded(conversation: Conversation) {}

  fun onConversationDeleted(conversation: Conversation) {}

  /** The project's conversations are closed with it. */
  fun onConversationsClosed() {}

  companion object {
    /**
     * The manager reads the extension list again on each announcement, so listeners added later
     * still hear the next one.
     */
    @JvmField
    val EP_NAME: ExtensionPointName<ConversationManagerListener> = ExtensionPointName.create("com.android.sml.conversationManagerListener")
  }
}

/** A command the user gives with a leading slash in the query box. */
interface SlashCommand {
  val name: String
}
