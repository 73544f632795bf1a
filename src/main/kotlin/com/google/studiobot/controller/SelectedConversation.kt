/*
 * Links conversations to the chat UI. A conversation is paired with a snapshot of its state, and
 * metadata plus view flags map to a list row's UI state. Conversations are also ordered so that
 * those needing attention come first.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.ConversationActivityState
import com.google.studiobot.ui.ConversationAgentUiState
import com.google.studiobot.ui.ConversationUiState

/** The conversation a chat shows, with its state at one moment. */
data class SelectedConversation(val conversation: Conversation, val state: ConversationState)

/** How the list of recent conversations shows [metadata]. */
fun toConversationUiState(
  metadata: ConversationMetadata,
  isSelected: Boolean,
  canRename: Boolean,
  openInNewTabButtonEnabled: Boolean,
  hasUnreadResponse: Boolean,
  activityState: ConversationActivityState,
  agentUiState: ConversationAgentUiState?,
): ConversationUiState =
  ConversationUiState(metadata.id, metadata.title, isSelected, canRename, openInNewTabButtonEnabled, hasUnreadResponse, activityState, agentUiState)

/** [conversations] with those waiting for the user first, then those running, each group in its own order. */
internal fun sortedByState(conversations: List<ConversationMetadata>): List<ConversationMetadata> =
  conversations.sortedBy {
    /**
     * Ranks 0, 1 and 2. sortedBy is stable, so equal ranks keep their input order. RUNNING,
     * WAITING_FOR_USER, another status, RUNNING sorts to WAITING_FOR_USER, RUNNING, RUNNING, then
     * the other status.
     */
    when (it.status) {
      ConversationStatus.WAITING_FOR_USER -> 0
      ConversationStatus.RUNNING -> 1
      else -> 2
    }
  }
