/*
 * Turns the session updates of an ACP agent into trajectory steps and conversation state. Message
 * and thought chunks grow one streamed ModelResponseStep until startTurn or a tool call closes it.
 * Each tool call id gets one MutableToolCallStep, which later updates reuse, and a final status
 * emits ToolCallFinished. Other updates become AcpStateUpdates through the dialect and fold into
 * the conversation's AcpSessionState.
 */
package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolCallStatus
import com.google.studiobot.agentsdk.acp.AcpSessionAdapter
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.TimelineVisibility
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Puts what an ACP agent sends into [conversation]'s [trajectory]: its message and thoughts as
 * model responses, its tool calls as tool call steps (as the [dialect] names and shows them), and
 * the session's options, modes and title into the conversation's state.
 */
internal class AcpConversationAdapter(
  private val conversation: Conversation,
  private val trajectory: Trajectory,
  private val dialect: AcpDialect,
) : AcpSessionAdapter {
  /** The agent's message being streamed; a tool call ends it. */
  @Volatile private var response: ModelResponseStep? = null
  /**
   * Steps by the agent's tool call id. Entries stay after the call finishes, so late updates reuse
   * the step; they are removed only when the dialect hides the call.
   */
  private val toolCalls = ConcurrentHashMap<String, MutableToolCallStep>()
  private val startTimes = ConcurrentHashMap<String, Long>()

  /** The next message of the agent starts a response of its own. */
  fun startTurn() {
    response = null
  }

  @Synchronized
  override fun onSessionUpdate(update: SessionUpdate) {
    // A first ToolCall is copied into a ToolCallUpdate so that announcements and updates both go
    // through onToolCall.
    when (update) {
      is SessionUpdate.AgentMessageChunk -> append(ModelResponse(text = update.content.text()))
      is SessionUpdate.AgentThoughtChunk -> append(ModelResponse(thinking = update.content.text()))
      is SessionUpdate.ToolCall ->
        onToolCall(
          SessionUpdate.ToolCallUpdate(update.toolCallId, update.title, update.kind, update.status, update.content, update.locations, update.rawInput, update.rawOutput, update._meta)
        )
      is SessionUpdate.ToolCallUpdate -> onToolCall(update)
      // The agent's echo of the user's query, and its plan, add nothing to the timeline.
      is SessionUpdate.UserMessageChunk, is SessionUpdate.PlanUpdate -> {}
      else -> onStateUpdates(dialect.generateStateUpdate(update))
    }
  }

  override fun onSessionOpened(sessionId: String, agentInfo: AgentInfo?, updates: List<AcpStateUpdate>) {
    conversation.updateAcpState { AcpSessionState(sessionId, agentInfo?.implementation?.version, agentInfo?.protocolVersion) }
    onStateUpdates(updates)
  }

  override fun onStateUpdates(updates: List<AcpStateUpdate>) {
    if (updates.isEmpty()) return
    updates.filterIsInstance<AcpStateUpdate.Title>().lastOrNull()?.let { title -> conversation.updateMetadata { it.copy(title = title.title) } }
    // Updates fold in order onto the current state, or onto an empty one if no session was opened;
    // e.g. Modes with active mode a followed by ActiveMode(b) leaves b active.
    conversation.updateAcpState { state -> updates.fold(state ?: AcpSessionState()) { s, u -> s.apply(u) } }
  }

  /** The step of the agent's tool call [update], made when the call is new. */
  @Synchronized
  fun toolCallStep(update: SessionUpdate.ToolCallUpdate): MutableToolCallStep =
    toolCalls[update.toolCallId.value] ?: run {
      // A tool call ends the streamed message, so text the agent sends after it starts a new model
      // step below the call.
      response = null
      // No raw input, or input that isn't a JSON object, gives empty arguments.
      val args = update.rawInput?.let { AgentRun.parseArgs(it.toString()) }.orEmpty()
      MutableToolCallStep(UUID.randomUUID().toString(), update.toolCallId.value, dialect.rawToolName(update) ?: "tool", args) { conversation.trajectoryModified(trajectory) }.also {
        toolCalls[update.toolCallId.value] = it
        startTimes[it.toolCallId] = System.currentTimeMillis()
        conversation.addStep(trajectory, it)
        conversation.emit(ConversationEvent.ToolCallStarted(trajectory.id, it, conversationId = conversation.id))
      }
    }

  private fun onToolCall(update: SessionUpdate.ToolCallUpdate) {
    val id = update.toolCallId.value
    // A hidden call, or one the dialect's isClientFsWrapperTool matches, is dropped, and any step
    // made for it earlier is removed.
    if (dialect.timelineVisibility(update) == TimelineVisibility.HIDE || dialect.isClientFsWrapperTool(dialect.rawToolName(update))) {
      toolCalls.remove(id)?.let { conversation.removeStep(trajectory, it) }
      return
    }
    val step = toolCallStep(update)
    val failed = update.status == ToolCallStatus.FAILED
    // Text blocks are joined with newlines into the step's response, marked as an error on FAILED;
    // an update without text keeps the earlier response.
    update.content?.mapNotNull { it.text() }?.takeIf { it.isNotEmpty() }?.let {
      step.setResponse(Response(it.joinToString("\n"), if (failed) ToolExecutionStatus.ERROR_OCCURRED else ToolExecutionStatus.OK))
    }
    val status =
      when (update.status) {
        ToolCallStatus.PENDING -> StepStatus.PREPARING
        ToolCallStatus.IN_PROGRESS -> StepStatus.RUNNING
        ToolCallStatus.COMPLETED -> StepStatus.DONE
        ToolCallStatus.FAILED -> StepStatus.INVALID
        null -> return
      }
    // A repeated status changes nothing, so a final status sent twice emits ToolCallFinished once.
    if (step.status == status) return
    conversation.changeStatus(trajectory, step, status)
    if (status.isFinalState) {
      // With no start time left for the id, the duration comes out 0.
      val duration = System.currentTimeMillis() - (startTimes.remove(id) ?: System.currentTimeMillis())
      conversation.emit(ConversationEvent.ToolCallFinished(trajectory.id, step, conversationId = conversation.id, durationMs = duration))
    }
  }

  private fun append(piece: ModelResponse) {
    if (piece.text.isNullOrEmpty() && piece.thinking.isNullOrEmpty()) return
    val step = response
    if (step == null) {
      // The first non-empty chunk of a turn adds the step; later ones append to it and only mark
      // the trajectory modified.
      response = ModelResponseStep(UUID.randomUUID().toString()).also {
        it.append(piece)
        conversation.addStep(trajectory, it)
      }
    } else {
      step.append(piece)
      conversation.trajectoryModified(trajectory)
    }
  }

  /**
   * A resource link becomes Markdown [name](uri); other blocks give null and are skipped.
   */
  private fun ContentBlock.text(): String? =
    when (this) {
      is ContentBlock.Text -> text
      is ContentBlock.ResourceLink -> "[$name]($uri)"
      else -> null
    }

  /**
   * A diff is reported only as Edited and its path; terminal output gives no text.
   */
  private fun ToolCallContent.text(): String? =
    when (this) {
      is ToolCallContent.Content -> content.text()
      is ToolCallContent.Diff -> "Edited $path"
      is ToolCallContent.Terminal -> null
    }
}
