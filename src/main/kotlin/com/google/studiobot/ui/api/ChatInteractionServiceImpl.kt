package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Submits queries to new or existing conversations of the project's [ConversationManager] and
 * records where each is shown: the conversation of the tool window and those of editor tabs, for
 * the chat UI to show. A query runs in the background; the result only says whether it was submitted.
 */
class ChatInteractionServiceImpl(private val project: Project, private val coroutineScope: CoroutineScope) : ChatInteractionService {
  private val _toolWindowConversationId = MutableStateFlow<String?>(null)
  /** The conversation the tool window shows. */
  val toolWindowConversationId: StateFlow<String?> = _toolWindowConversationId.asStateFlow()

  private val _editorTabs = MutableStateFlow<Map<String, String>>(emptyMap())
  /** The conversation of each editor tab, by tab id. */
  val editorTabs: StateFlow<Map<String, String>> = _editorTabs.asStateFlow()

  override suspend fun submitQueryInEditor(
    userQuery: String,
    attachments: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    editorTarget: EditorTarget,
    target: ConversationTarget,
  ): ChatInEditorResult {
    val conversation = submit(userQuery, attachments, payloads, target) ?: return ChatInEditorResult.RequestNotSubmitted(FailureReason.NO_MODELS_AVAILABLE)
    val tabId =
      when (editorTarget) {
        is EditorTarget.NewTab -> UUID.randomUUID().toString()
        is EditorTarget.ExistingTab -> editorTarget.editorTabId
      }
    _editorTabs.update { it + (tabId to conversation.id) }
    return ChatInEditorResult.Success(conversation.id, tabId)
  }

  override suspend fun submitQueryWithPayloadsInToolWindow(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    target: ConversationTarget,
  ): ChatInToolWindowResult {
    val conversation = submit(query, blobs, payloads, target) ?: return ChatInToolWindowResult.RequestNotSubmitted(FailureReason.NO_MODELS_AVAILABLE)
    openConversationInToolWindow(conversation.id)
    return ChatInToolWindowResult.Success(conversation.id)
  }

  override suspend fun submitQueryInToolWindow(
    queryText: String,
    blobs: List<InMemoryBlob>,
    fileReferences: List<Path>,
    target: ConversationTarget,
  ): ChatInToolWindowResult {
    // Each file is a reference at the end of the query; the model gets its path on a line of its own.
    val references =
      fileReferences.map {
        UserQueryStep.UserQueryPayload.Reference(
          promptString = "File: $it",
          textRangeStart = queryText.length,
          textRangeEnd = queryText.length,
          shortName = it.fileName?.toString().orEmpty(),
          detailedName = it.toString(),
          category = UserQueryStep.UserQueryPayload.ReferenceCategory.FILE,
        )
      }
    return submitQueryWithPayloadsInToolWindow(queryText, blobs, references, target)
  }

  override fun openConversationInToolWindow(conversationId: String) {
    _toolWindowConversationId.value = conversationId
  }

  /** Starts [query] in the target conversation; null when no model can answer. */
  private fun submit(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    target: ConversationTarget,
  ): Conversation? {
    if (ModelApiProvider.getModels().isEmpty()) return null
    val manager = ConversationManager.getInstance(project)
    val conversation =
      when (target) {
        is ConversationTarget.NewConversation ->
          // The agent picked last is that of the conversation the tool window shows; Studio's own agent while it shows none.
          manager.createConversation(
            target.agentConfiguration ?: AgentConfigurations.genericAgent(),
            toolWindowConversationId.value?.let(manager::getConversation)?.metadata?.value?.agentDescriptor ?: NON_ACP_AGENT_DESCRIPTOR,
          )
        is ConversationTarget.Existing ->
          manager.getConversation(target.conversationId) ?: throw IllegalArgumentException("There is no conversation ${target.conversationId}")
      }
    val attachments = blobs.map { Blob(it.data, MimeType.parse(it.mimeType)) }
    coroutineScope.launch { conversation.submitUserQuery(query, attachments, payloads) }
    return conversation
  }
}
