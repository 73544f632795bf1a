/*
 * Declares how other features hand a query to the agent chat. Each submit picks a conversation
 * through ConversationTarget and reports through a sealed result: either Success with the
 * conversation's id, or RequestNotSubmitted with a FailureReason. The editor variant also picks a
 * tab through EditorTarget and returns that tab's id, so a caller can later send to the same tab
 * with ExistingTab.
 */
package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Lets other features start or continue an agent conversation with a query of theirs, and open a conversation. */
interface ChatInteractionService {
  /** Submits [userQuery] to a conversation shown in an editor tab. */
  suspend fun submitQueryInEditor(
    userQuery: String,
    attachments: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    editorTarget: EditorTarget = EditorTarget.NewTab,
    target: ConversationTarget,
  ): ChatInEditorResult

  /** Submits [query], with references into it, to a conversation shown in the tool window. */
  suspend fun submitQueryWithPayloadsInToolWindow(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    target: ConversationTarget,
  ): ChatInToolWindowResult

  /** Submits [queryText], with files it refers to, to a conversation shown in the tool window. */
  suspend fun submitQueryInToolWindow(
    queryText: String,
    blobs: List<InMemoryBlob> = emptyList(),
    fileReferences: List<Path> = emptyList(),
    target: ConversationTarget = ConversationTarget.NewConversation(),
  ): ChatInToolWindowResult

  /** Shows conversation [conversationId] in the tool window. */
  fun openConversationInToolWindow(conversationId: String)

  companion object {
    // Returns the project-level service registered for this interface.
    fun getInstance(project: Project): ChatInteractionService = project.service()
  }
}

/** An attachment held in memory, such as an image. */
class InMemoryBlob(val data: ByteArray, val mimeType: String)

/** Which agent a new conversation runs. */
sealed interface AgentTarget {
  /** The agent the user picked last. */
  data object LastSelected : AgentTarget
}

sealed interface ConversationTarget {
  /** A new conversation of [agentTarget]; [agentConfiguration] replaces the agent's own configuration. */
  data class NewConversation(
    val agentTarget: AgentTarget = AgentTarget.LastSelected,
    val agentConfiguration: AgentConfiguration? = null,
  ) : ConversationTarget

  data class Existing(val conversationId: String) : ConversationTarget
}

/**
 * Where an editor submission is shown: either a fresh tab, or a tab whose id an earlier
 * ChatInEditorResult.Success returned.
 */
sealed interface EditorTarget {
  data object NewTab : EditorTarget

  data class ExistingTab(val editorTabId: String) : EditorTarget
}

/**
 * The only reason a request is not submitted.
 */
enum class FailureReason { NO_MODELS_AVAILABLE }

sealed interface ChatInEditorResult {
  data class Success(val conversationId: String, val editorTabId: String) : ChatInEditorResult

  data class RequestNotSubmitted(val reason: FailureReason) : ChatInEditorResult
}

sealed interface ChatInToolWindowResult {
  data class Success(val conversationId: String) : ChatInToolWindowResult

  data class RequestNotSubmitted(val reason: FailureReason) : ChatInToolWindowResult
}
