package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.ToolExecutionDataSnapshot
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.skills.Skill

import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Events that can occur during an agent conversation.
 *
 *   - Subtype selects the "what" (action + outcome), or a state for ongoing scenarios ([StepAdded], [TrajectoryCleared])
 *   - [conversationId] identifies the conversation, while [trajectoryId] identifies the trajectory,
 *     letting you distinguish between events from the main agent and a subagent.
 *     *Caveat: root agent trajectoryId == conversationId*
 *   - [timestamp] records actual event occurrence time
 */
sealed interface ConversationEvent {
  /**
   * Set on every event, with no default in any subtype, so that each event can be tied to the
   * agent or subagent that produced it.
   */
  val trajectoryId: String
  /**
   * Every subtype defaults this to false, so only events built with an explicit true count as
   * slash-command driven.
   */
  val fromSlashCommand: Boolean
  /**
   * Equals trajectoryId for the root agent. A subagent's events share the root's conversationId
   * but carry their own trajectoryId.
   */
  val conversationId: String
  /**
   * Subtypes default this to Clock.System.now(), so it is taken when the event object is built,
   * not when it is delivered. A data class copy() keeps the original timestamp unless a new one is
   * passed in.
   */
  val timestamp: Instant

  /**
   * True whenever the two ids differ, because the root agent's trajectory reuses the conversation
   * id. Every subtype defaults conversationId to "<unset>", so an event built without it reports
   * true for any trajectoryId other than "<unset>". Pass the real conversation id whenever this
   * flag matters.
   */
  val isFromSubAgent: Boolean
    get() = trajectoryId != conversationId

  // Interaction Phase
  /**
   * A user query has started.
   */
  data class UserQueryStarted(
    override val trajectoryId: String,
    val parentTrajectoryId: String? = null,
    val commentCount: Int = 0,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Carries only the shared fields. Like the other events without a payload, two instances built
   * with the same fields and timestamp compare equal.
   */
  data class PlanModeProceedClicked(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A user query has finished (success or error).
   */
  data class UserQueryFinished(
    override val trajectoryId: String,
    val error: Throwable? = null,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A conversation has been saved.
   *
   * @property status The current status of the conversation.
   */
  data class ConversationSaved(
    override val trajectoryId: String,
    val status: ConversationStatus,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent {
    /**
     * Kept only for existing callers. It reads the same status field, so it can never disagree
     * with status.
     */
    @Deprecated("Use status instead", ReplaceWith("status == ConversationStatus.RUNNING"))
    val isRunning: Boolean
      get() = status == ConversationStatus.RUNNING
  }

  // Trajectory Phase
  /**
   * A new step was added to the trajectory.
   *
   * @property step The new step added
   */
  data class StepAdded(
    override val trajectoryId: String,
    val step: Step,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * The trajectory was modified.
   *
   * Fires as an ongoing state signal when the trajectory has been updated in a way that could lead
   * to UI redraws.
   */
  data class TrajectoryModified(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * The trajectory was cleared (e.g. compact or new conversation).
   * Downstream consumers should remove ToolCall hierarchies or transient state tied to a previous
   * discrete trajectory.
   */
  data class TrajectoryCleared(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  // Tool Phase
  /**
   * A tool call has transitioned from [oldStatus] to [newStatus].
   */
  data class ToolCallStatusChanged(
    override val trajectoryId: String,
    val step: ToolCallStep,
    val oldStatus: StepStatus,
    val newStatus: StepStatus,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A tool call has started.
   *
   * @property step The step for the tool call in the trajectory
   */
  data class ToolCallStarted(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Carries the whole ToolCallStep rather than a status pair like ToolCallStatusChanged, so
   * consumers read the step as it stands after the remap.
   */
  data class ToolCallRemapped(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A tool call has finished.
   *
   * @property step The completed step for this tool call.
   */
  data class ToolCallFinished(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    val durationMs: Long = 0,
    val blockedDurationMs: Long = 0,
    override val timestamp: Instant = Clock.System.now(),
    val executionData: ToolExecutionDataSnapshot? = null,
  ) : ConversationEvent

  /**
   * Tool loading has started.
   */
  data class ToolLoadingStarted(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Tool loading has finished.
   *
   * @property toolNames The names of the tools that were loaded.
   */
  data class ToolLoadingFinished(
    override val trajectoryId: String,
    val toolNames: List<String>,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  // Skill Phase
  /**
   * A skill loading operation has started.
   */
  data class SkillLoadingStarted(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A skill loading operation has finished.
   *
   * @property skills The skills that were loaded.
   */
  data class SkillLoadingFinished(
    override val trajectoryId: String,
    val skills: List<Skill>,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  // Model Phase
  /**
   * A model request has started.
   *
   * This event is fired before the actual model request is issued to the LLM provider.  It provides
   * the model request and context.
   *
   * @property request The model request being issued
   * @property modelId The model ID being used, if resolved
   * @property promptId The prompt ID for this request
   */
  data class ModelRequestStarted(
    override val trajectoryId: String,
    val request: ModelRequest,
    val modelId: ModelId? = null,
    val promptId: String = "unknown-prompt-id",
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A model response was received.
   *
   * Failure is represented by a separate [ModelRequestFailed] event.
   *
   * @property response The model response
   */
  data class ModelResponseReceived(
    override val trajectoryId: String,
    val response: ModelResponse,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A model request has failed.
   *
   * @property exception The exception that caused the failure
   * @property retryCount The number of retries already attempted
   */
  data class ModelRequestFailed(
    override val trajectoryId: String,
    val exception: Throwable,
    val retryCount: Int = 0,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Represents completion of a model interaction.
   *
   * This encapsulates the resulting [ModelResponseStep], allowing exporters to reconstruct a
   * uniform stream of all model generation data.
   *
   * @property modelResponseStep The [ModelResponseStep] containing the generated response and metadata.
   */
  data class ModelInteractionFinished(
    override val trajectoryId: String,
    val modelResponseStep: ModelResponseStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  // Summarization Phase
  /**
   * The trajectory updater has finished.
   *
   * @property pulledStepsCount The number of steps pulled into the trajectory.
   */
  data class TrajectoryUpdaterFinished(
    override val trajectoryId: String,
    val pulledStepsCount: Int,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Shares the same fields as SlashCommandFinished. The two are told apart only by type, so any
   * when-branch over ConversationEvent needs a separate case for each.
   */
  data class SlashCommandStarted(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Carries no error field, unlike UserQueryFinished, so this event alone does not tell whether
   * the command succeeded.
   */
  data class SlashCommandFinished(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * Only this slash-command event names the command, through action. The started and finished
   * events must be matched to it by trajectoryId and timing.
   */
  data class SlashCommandInvoked(
    override val trajectoryId: String,
    val action: SlashCommand,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent

  /**
   * A permission decision was evaluated.
   * Mode, decision source, auditor decision, outcome and type are nullable: they may be unknown when
   * the permission check ends early.
   */
  data class PermissionEvaluated(
    override val trajectoryId: String,
    val permissionMode: PermissionMode?,
    val decisionSource: DecisionSource?,
    val auditorDecision: AuditorDecision?,
    val decisionOutcome: DecisionOutcome? = null,
    val permissionType: PermissionType? = null,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Instant = Clock.System.now(),
  ) : ConversationEvent {
    /**
     * Permission mode under which the check ran. It stays null on PermissionEvaluated when the
     * check ended before the mode was resolved.
     */
    enum class PermissionMode {
      STRICT,
      SUPERVISED,
      YOLO,
    }

    /**
     * Which path produced the decision. Null on the event means the check ended before any source
     * was reached.
     */
    enum class DecisionSource {
      FAST_TRACK,
      SESSION_CACHE,
      LLM_AUDITOR,
      USER_MANUAL,
    }

    /**
     * The auditor's verdict. It is expected to be set only alongside DecisionSource.LLM_AUDITOR,
     * and is otherwise left null.
     */
    enum class AuditorDecision {
      SAFE,
      REVIEW,
    }

    /**
     * Kind of action the permission covers. It defaults to null on the event, so producers that
     * never set it report no type instead of OTHER.
     */
    enum class PermissionType {
      EXECUTE,
      FILE,
      URL,
      MCP,
      OTHER,
    }

    /**
     * Final result of the check. It defaults to null, which is distinct from DENIED, so consumers
     * must not read a missing outcome as a denial.
     */
    enum class DecisionOutcome {
      APPROVED,
      DENIED,
    }
  }
}
