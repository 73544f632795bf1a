/*
 * Bundles what a tool handler may reach during one call. Changes, the conversation id and the
 * session storage are read from the conversation on each access, not copied at construction. The
 * internal constructor keeps creation inside this module. The permission checker defaults to a new
 * one for the project.
 */
package com.google.studiobot.agentsdk.tools

import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.BlobFactory
import com.intellij.openapi.project.Project

/**
 * Where a tool call runs: the project, the conversation and the trajectory of the agent that called
 * it, and the permissions that agent was granted.
 */
class ToolContext internal constructor(
  val project: Project,
  internal val conversation: Conversation,
  val trajectory: Trajectory,
  val permissions: PermissionChecker = PermissionChecker(project),
) {
  /** The files the conversation's agents changed, with each file's history of edits. */
  val changes: AgentChanges
    get() = conversation.changes

  /**
   * Read from the conversation on each access.
   */
  val conversationId: String
    get() = conversation.id

  /** Where the call's images and other binary results are kept. */
  val blobFactory: BlobFactory
    get() = BlobFactory

  /** The conversation's own trajectory, above any sub-agents. */
  val rootTrajectory: Trajectory
    get() {
      // Follows parent links until it reaches a trajectory that is not a sub-agent's. For a call
      // two sub-agents deep this goes SubAgentTrajectory, then SubAgentTrajectory, then the plain
      // Trajectory, which is returned. A plain Trajectory is returned at once.
      var current = trajectory
      while (current is SubAgentTrajectory) current = current.parentTrajectory
      return current
    }

  /** The storage of the conversation's session, shared by its sub-agents. */
  val rootSessionStorage: SessionStorage
    get() = conversation.sessionStorage
}
