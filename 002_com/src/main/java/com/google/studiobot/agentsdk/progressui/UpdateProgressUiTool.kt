/*
 * Defines the tool that lets an agent build, update or abandon a task progress sidebar. The class
 * gives the tool its name and payload serializer, and hands each call's arguments and context to
 * UpdateProgressUiHandler, which does the actual update. The companion builds the call payload,
 * writing a readable message from the action, task name, steps and status when the caller's
 * message is blank. getRootTrajectoryId follows sub-agent trajectories up to the top-level one.
 */
package com.google.studiobot.agentsdk.progressui

import com.google.studiobot.agentsdk.progressui.ProgressUi.ProgressUiStep
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import org.jetbrains.annotations.VisibleForTesting

/**
 * A tool that manages the Progress UI.
 */
@ToolDescription(
  summary = "Updates the structure, step status, or active visibility of the task Progress UI.",
  description = "Updates the Progress UI sidebar. " +
    "Use action=\"INITIALIZE\" to define or modify the task structure (phases and steps), " +
    "action=\"UPDATE_STEP\" to update the status of an existing step, " +
    "or action=\"ABANDON\" to abandon/dismiss the active Progress UI.",
  instructions = "1. Initialization (action=\"INITIALIZE\"): Define the structure with 'taskName', 'phases', and 'steps'. " +
    "Optionally include the initial 'stepId', 'status', and 'message'. " +
    "Set mergeStrategy=\"APPEND\" when adding steps dynamically as a sub-agent.\n" +
    "2. Status updates (action=\"UPDATE_STEP\"): Transition step statuses " +
    "(PENDING -> RUNNING -> COMPLETED/FAILED/SKIPPED) with 'stepId' and 'status'.\n" +
    "3. Abandoning (action=\"ABANDON\"): When the user abandons or cancels the overarching task, " +
    "call action=\"ABANDON\" with a concise 'message' to abandon and dismiss the Progress UI.\n" +
    "4. Messages: Provide a concise 'message' when status is RUNNING, COMPLETED, FAILED, SKIPPED, " +
    "or when abandoning.",
  examples = [
    "update_progress_ui(action=\"INITIALIZE\", taskName=\"Project Refactoring\", " +
      "phases=[{name=\"Analysis\", stepIds=[\"ANALYSIS\"]}], " +
      "steps=[{id=\"ANALYSIS\", name=\"Analyze Structure\"}, {id=\"EDIT_CODE\", name=\"Apply Code Changes\"}], " +
      "stepId=\"ANALYSIS\", status=\"RUNNING\", message=\"Analyzing project structure...\")",
    "update_progress_ui(action=\"UPDATE_STEP\", stepId=\"EDIT_CODE\", status=\"RUNNING\", message=\"Updating repository implementations...\")",
    "update_progress_ui(action=\"UPDATE_STEP\", stepId=\"EDIT_CODE\", status=\"COMPLETED\", message=\"Updated repository implementations\")",
    "update_progress_ui(action=\"UPDATE_STEP\", stepId=\"BUILD\", status=\"FAILED\", message=\"Build failed: Compilation errors found\")",
    "update_progress_ui(action=\"ABANDON\", message=\"Migration task abandoned by user.\")",
    "update_progress_ui(action=\"INITIALIZE\", phases=[{name=\"Theme Migration\", stepIds=[\"SUB_STEP_1\"]}], " +
      "steps=[{id=\"SUB_STEP_1\", name=\"Extracting styling\"}], " +
      "mergeStrategy=\"APPEND\", stepId=\"SUB_STEP_1\", status=\"RUNNING\", message=\"Extracting XML styling...\")",
    "update_progress_ui(action=\"INITIALIZE\", taskName=\"New Plan\", phases=[{name=\"Plan\", stepIds=[\"INIT\"]}], " +
      "steps=[{id=\"INIT\", name=\"Initialization\"}], mergeStrategy=\"REPLACE\", stepId=\"INIT\", status=\"RUNNING\", message=\"Re-planning task...\")"
  ]
)
@ToolResult(
  description = "Confirmation of the updated step and status, or an error if the step does not exist or structure has not been initialized."
)
class UpdateProgressUiTool : Tool<UpdateProgressUiArgs> {

  override val name: String = NAME
  // This literal is separate from NAME, so renaming the tool leaves this identifier unchanged.
  override val serializationId = "SimplePayload_UpdateProgressUITool_v1"

  // The getter builds a new serializer on each access. It wraps the argument serializer in
  // SimplePayload's generic serializer, which matches the SimplePayload type that createPayload
  // returns.
  override val payloadSerializer: KSerializer<out ToolCallPayload<UpdateProgressUiArgs>>
    get() = SimplePayload.serializer(UpdateProgressUiArgs.serializer())

  override fun createHandler(context: ToolContext, args: UpdateProgressUiArgs): ToolHandler {
    // A new handler is built for every call and given this tool instance along with the args and
    // context; the tool itself keeps no per-call state.
    return UpdateProgressUiHandler(args, context, this)
  }

  @VisibleForTesting
  internal fun getRootTrajectoryId(trajectory: Trajectory): String {
    return if (trajectory is SubAgentTrajectory) {
      getRootTrajectoryId(trajectory.parentTrajectory)
    } else {
      trajectory.id
    }
  }

  companion object {
    const val NAME = "update_progress_ui"

    /**
     * Create the tool call payload with the given arguments.
     *
     * @param args The [UpdateProgressUiArgs] arguments for the tool call.
     * @return a [ToolCallPayload].
     */
    fun createPayload(args: UpdateProgressUiArgs): ToolCallPayload<UpdateProgressUiArgs> {
      // A non-blank message passes through unchanged. Only an empty or whitespace-only message
      // gets a generated one.
      val message = if (args.message.isBlank()) {
        when (args.action) {
          ProgressAction.INITIALIZE -> {
            // Pluralizes by count: three steps give " (3 steps)", one gives " (1 step)", and none
            // gives an empty suffix.
            val stepsSuffix = if (args.steps.isNotEmpty()) {
              " (" + args.steps.size + " " + (if (args.steps.size == 1) "step" else "steps") + ")"
            } else ""
            // Taking the values from the earlier example, taskName "Refactor" with two steps
            // yields "Initialized task plan: Refactor (2 steps)".
            if (args.taskName.isNotBlank()) {
              "Initialized task plan: " + args.taskName + stepsSuffix
            } else {
              "Initialized task plan" + stepsSuffix
            }
          }
          ProgressAction.ABANDON -> "Abandoned task progress"
          ProgressAction.UPDATE_STEP -> {
            // Looks up the step by stepId in this call's own steps list. UPDATE_STEP calls may
            // carry no steps, so this can be null.
            val step = args.steps.firstOrNull { it.id == args.stepId }
            // Tries the step's name first, then the task name, and last the raw stepId. For
            // example, stepId "BUILD" with no steps and a blank taskName gives "Task failed:
            // BUILD" for FAILED.
            val stepName = step?.name?.takeIf { it.isNotBlank() }
              ?: args.taskName.takeIf { it.isNotBlank() }
              ?: args.stepId
            // This when is used as an expression with no else branch, so adding a StepStatus value
            // stops compilation until a message is added here.
            when (args.status) {
              ProgressUiStep.StepStatus.RUNNING -> "Task in progress: $stepName"
              ProgressUiStep.StepStatus.WAITING_FOR_USER -> "Waiting for input: $stepName"
              ProgressUiStep.StepStatus.PAUSED -> "Task paused: $stepName"
              ProgressUiStep.StepStatus.PENDING -> "Task pending: $stepName"
              ProgressUiStep.StepStatus.COMPLETED -> "Task completed: $stepName"
              ProgressUiStep.StepStatus.FAILED -> "Task failed: $stepName"
              ProgressUiStep.StepStatus.SKIPPED -> "Task skipped: $stepName"
            }
          }
        }
      } else {
        args.message
      }
      // The same message fills both text arguments of the payload, which always carries the PLAN
      // icon.
      return SimplePayload(
        args,
        ToolIconEnum.PLAN,
        message,
        message
      )
    }
  }
}
