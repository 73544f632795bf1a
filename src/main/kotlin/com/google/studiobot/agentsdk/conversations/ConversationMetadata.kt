/*
 * Defines the value types a conversation exposes: its status, the metadata the conversation list
 * shows, and a snapshot that pairs this metadata with the trajectory, a revision count and an
 * optional ACP session state. All of them are immutable data, so updates are made with copy, as
 * the store's restore does for the title, model and query count.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.Trajectory

/** Where a conversation stands. */
enum class ConversationStatus {
  IDLE,
  RUNNING,
  WAITING_FOR_USER,
  FAILED,
  CANCELLED,
}

/** What the conversation list shows of a conversation. */
data class ConversationMetadata(
  val id: String,
  val title: String,
  val status: ConversationStatus,
  val agentDescriptor: AgentDescriptor,
  /** The model chosen for the conversation; null runs the default model. */
  val modelId: ModelId?,
  val userQueryCount: Int = 0,
  /** The model backend's error text when the last query failed on it, such as a spent quota. */
  val failure: String? = null,
) {
  /**
   * The manager skips saving any conversation for which this returns false, so a conversation is
   * first written once its count reaches 1.
   */
  fun hasUserQuery(): Boolean = userQueryCount > 0
}

/** A conversation as it stands: its metadata and its trajectory; [revision] counts the changes. A conversation with an ACP agent has its session's state. */
data class ConversationState(val metadata: ConversationMetadata, val trajectory: Trajectory, val revision: Long, val acpSessionState: AcpSessionState? = null) {
  /** Whether the conversation is with an ACP agent rather than the plug-in's own. */
  val isAcp: Boolean
    get() = metadata.agentDescriptor.id != NON_ACP_AGENT_DESCRIPTOR.id
}
