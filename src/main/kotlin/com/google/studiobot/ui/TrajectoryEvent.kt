/*
 * Lists every user action in the agent chat as one sealed hierarchy, so one handler can take all
 * input by matching on the subtype. Input from sub-components arrives wrapped in its own event
 * type inside a TrajectoryEvent. These sub-components are the query box, model picker, ACP config
 * options, completion popup, nested editor and permission prompt.
 */
package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryReference

/** What the user does in the agent chat; the controller acts on each. */
sealed interface TrajectoryEvent {
  /** Sends [query], or the query box's text when null. */
  data class SubmitQuery(val query: String? = null) : TrajectoryEvent

  data object StopGeneration : TrajectoryEvent

  data object CreateNewConversation : TrajectoryEvent

  data object CreateNewConversationInNewTab : TrajectoryEvent

  data class SelectConversation(val conversationId: String) : TrajectoryEvent

  data class SelectAgent(val agentId: String) : TrajectoryEvent

  data class OpenInNewTabFromToolWindow(val conversationId: String) : TrajectoryEvent

  data class ConversationPresented(val conversationId: String) : TrajectoryEvent

  data class ResizeToolWindow(val widthDelta: Int) : TrajectoryEvent

  data object DismissProgressUi : TrajectoryEvent

  data object Compress : TrajectoryEvent

  data class CopySteps(val stepIds: List<String>) : TrajectoryEvent

  data class OpenReference(val reference: QueryReference) : TrajectoryEvent

  data class OpenUrl(val url: String) : TrajectoryEvent

  data class OpenImageAttachmentPreview(val blob: Blob) : TrajectoryEvent

  /**
   * Wrapper events carry a sub-component's own event, so those components define their events
   * apart from this type.
   */
  data class QueryBox(val event: QueryBoxEvent) : TrajectoryEvent

  data class ModelPicker(val event: ModelPickerEvent) : TrajectoryEvent

  data class AcpConfig(val event: AcpConfigEvent) : TrajectoryEvent

  data class CompletionPopup(val event: CompletionPopupEvent) : TrajectoryEvent

  data class NestedEditor(val event: NestedEditorEvent) : TrajectoryEvent

  data class PermissionsApproval(val event: PermissionsApprovalEvent) : TrajectoryEvent

  data class SelectPermissionMode(val mode: PermissionMode) : TrajectoryEvent

  /**
   * This is a list because an AskUserRequest may allow more than one choice.
   */
  data class AskUserSubmitted(val choices: List<String>) : TrajectoryEvent

  data class ElicitationSubmitted(val values: Map<String, String>) : TrajectoryEvent

  data object ElicitationCancelled : TrajectoryEvent

  data class AuthMethodSelected(val agentId: String, val methodId: String) : TrajectoryEvent

  data class AuthMethodCancelled(val agentId: String) : TrajectoryEvent

  /** The user lets the chat use the project's code. */
  data object ApproveContext : TrajectoryEvent

  /** Tries again to open the project's conversations. */
  data object RetryConversationStore : TrajectoryEvent

  data class SelectAgentForSetup(val agentId: String) : TrajectoryEvent

  data class InstallAgent(val agentId: String) : TrajectoryEvent

  data object CancelAgentSetup : TrajectoryEvent
}

/**
 * The user's answer to a PermissionsApprovalUiState prompt, matched to that prompt by its
 * UserRequestKey.
 */
sealed interface PermissionsApprovalEvent {
  /** Lets the call go ahead; [always] lets the same request go ahead for the rest of the conversation. */
  data class Approve(val requestKey: UserRequestKey, val always: Boolean = false) : PermissionsApprovalEvent

  data class Deny(val requestKey: UserRequestKey) : PermissionsApprovalEvent
}

/**
 * Tabs are identified by file path, as in NestedEditorTabUiState.
 */
sealed interface NestedEditorEvent {
  data class SelectTab(val filePath: String) : NestedEditorEvent

  data class OpenInIdeTab(val filePath: String) : NestedEditorEvent

  data object Close : NestedEditorEvent
}

sealed interface ModelPickerEvent {
  data class SelectModel(val modelId: String) : ModelPickerEvent
}

/**
 * Each event names its option by configId, the same field that AcpPickerItemUiState's
 * SelectableOption and ToggleOption carry.
 */
sealed interface AcpConfigEvent {
  data class SelectConfigOption(val configId: String, val value: String) : AcpConfigEvent

  data class ToggleConfigOption(val configId: String, val isChecked: Boolean) : AcpConfigEvent
}

sealed interface CompletionPopupEvent {
  data class Select(val reference: QueryReference) : CompletionPopupEvent

  data object Dismiss : CompletionPopupEvent
}
