/*
 * Defines the task-progress state an agent reports and the arguments of the update_progress_ui
 * tool. The action of UpdateProgressUiArgs decides which fields matter. INITIALIZE uses taskName,
 * phases, steps and mergeStrategy; UPDATE_STEP uses stepId, status and message; ABANDON uses
 * message. Phases refer to steps only by id, while Active keeps the steps themselves in a map
 * keyed by id.
 */
package com.google.studiobot.agentsdk.progressui

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The task progress an agent reports for a conversation: a task with phases and steps, or a task that was dismissed. */
sealed interface ProgressUi {
  /**
   * Steps are looked up by id; the phases' stepIds lists give them their order.
   */
  data class Active(val taskName: String, val phases: List<Phase>, val steps: Map<String, ProgressUiStep>) : ProgressUi

  /**
   * A null status records no outcome, only the message.
   */
  data class Dismissed(val status: Status?, val message: String) : ProgressUi {
    enum class Status {
      COMPLETED,
      FAILED,
    }
  }

  /** A group of steps, by id. */
  @Serializable
  data class Phase(
    @ToolArgument(description = "The name of the phase.") val name: String,
    @ToolArgument(description = "The ids of the phase's steps, in order.") val stepIds: List<String> = emptyList(),
  )

  /**
   * status, message and parentStepId carry no ToolArgument description; parentStepId is Transient,
   * so serialized tool arguments never carry it and it keeps its null default there.
   */
  @Serializable
  data class ProgressUiStep(
    @ToolArgument(description = "The step's id.") val id: String,
    @ToolArgument(description = "The step's name, as the user sees it.") val name: String = "",
    val status: StepStatus = StepStatus.PENDING,
    val message: String? = null,
    /** The parent conversation's tool call that ran the sub-agent which added this step; null for the conversation's own steps. */
    @Transient val parentStepId: String? = null,
  ) {
    enum class StepStatus {
      PENDING,
      RUNNING,
      WAITING_FOR_USER,
      PAUSED,
      COMPLETED,
      FAILED,
      SKIPPED,
    }
  }
}

enum class ProgressAction {
  INITIALIZE,
  UPDATE_STEP,
  ABANDON,
}

/** Whether a new task structure replaces the one shown or is added to it. */
enum class ProgressUiMergeStrategy {
  REPLACE,
  APPEND,
}

/** A step's new status, set with a task structure. */
data class TargetStepUpdate(val stepId: String, val status: ProgressUi.ProgressUiStep.StepStatus, val message: String?)

/**
 * Every field but action has a default, so a call need give only the fields its action uses;
 * status defaults to PENDING and message to an empty string.
 */
@Serializable
data class UpdateProgressUiArgs(
  @ToolArgument(description = "INITIALIZE to define or extend the task structure, UPDATE_STEP to change a step's status, ABANDON to dismiss the task progress.")
  val action: ProgressAction,
  @ToolArgument(description = "The task's name (INITIALIZE).") val taskName: String = "",
  @ToolArgument(description = "The task's phases (INITIALIZE).") val phases: List<ProgressUi.Phase> = emptyList(),
  @ToolArgument(description = "The task's steps (INITIALIZE).") val steps: List<ProgressUi.ProgressUiStep> = emptyList(),
  @ToolArgument(description = "The step whose status changes.") val stepId: String = "",
  @ToolArgument(description = "The step's new status.") val status: ProgressUi.ProgressUiStep.StepStatus = ProgressUi.ProgressUiStep.StepStatus.PENDING,
  @ToolArgument(description = "A short message on the step or on abandoning the task.") val message: String = "",
  @ToolArgument(description = "REPLACE to replace the task structure, APPEND to add to it.")
  val mergeStrategy: ProgressUiMergeStrategy = ProgressUiMergeStrategy.REPLACE,
)
