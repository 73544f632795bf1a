/*
 * Creates, updates or dismisses a task progress display held by ProgressUiService, keyed by the
 * root trajectory's id so that subagents share the display of their root. run stores the args as
 * the step payload first. It then stops early with a success when the feature flag is off, or with
 * an error when a dismissed display gets any action but INITIALIZE. Otherwise it dispatches on the
 * action. IllegalArgumentException and IllegalStateException from the service become error
 * responses that tell the caller how to recover, and other outcomes get a summary from
 * buildSuccessResponseMessage.
 */
package com.google.studiobot.agentsdk.progressui

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

/**
 * ToolHandler that updates the task progress UI.
 */
class UpdateProgressUiHandler(
  private val args: UpdateProgressUiArgs,
  private val context: ToolContext,
  private val tool: UpdateProgressUiTool,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is set before the flag check, so even a call made while the feature is disabled
    // records its arguments.
    step.updatePayload(UpdateProgressUiTool.createPayload(args))
    if (!StudioBotFlags.getInstance().isTaskProgressUiEnabled()) {
      step.setResponse(Response.success("Task Progress UI is disabled."))
      return
    }

    val service = ProgressUiService.getInstance(context.project)
    val rootTrajectoryId = tool.getRootTrajectoryId(trajectory)
    // A trajectory counts as a subagent when its id differs from the root id that the tool
    // resolves for it.
    val isSubagent = rootTrajectoryId != trajectory.id
    val currentUiState = service.getProgressUi(rootTrajectoryId)

    // State protection: a dismissed task can only be replaced by a new initialization
    if (currentUiState is ProgressUi.Dismissed && args.action != ProgressAction.INITIALIZE) {
      step.setResponse(
        Response.error(
          "The task you are trying to update has already been dismissed or abandoned. You MUST initialize a new task progress structure by providing 'taskName', 'phases', and 'steps'.",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      )
      return
    }

    // A running step whose message says it waits for the user is shown as waiting for the user.
    val status =
      if (args.status == ProgressUi.ProgressUiStep.StepStatus.RUNNING && args.message.contains("Waiting for user response", ignoreCase = true))
        ProgressUi.ProgressUiStep.StepStatus.WAITING_FOR_USER
      else args.status
    try {
      when (args.action) {
        ProgressAction.INITIALIZE -> {
          val taskName = args.taskName
          val phases = args.phases
          // associateBy keeps the last step when ids repeat, so duplicate step ids silently
          // collapse to one entry.
          val stepsMap = args.steps.associateBy { it.id }
          val stepUi = ProgressUi.Active(taskName, phases, stepsMap)
          // A target step update is built only when stepId is non-blank, and a blank message is
          // passed as null.
          val stepUpdate =
            if (args.stepId.isNotBlank())
              TargetStepUpdate(
                args.stepId,
                status,
                args.message.ifBlank { null },
              )
            else null

          // A subagent always appends to the root trajectory's progress UI
          val finalMerge = if (isSubagent) ProgressUiMergeStrategy.APPEND else args.mergeStrategy

          // The parent step id is passed only for a SubAgentTrajectory and is null for any other
          // trajectory.
          service.saveProgressUi(rootTrajectoryId, stepUi, finalMerge, stepUpdate, (trajectory as? SubAgentTrajectory)?.parentStep?.id)
        }

        ProgressAction.UPDATE_STEP -> {
          service.updateStepStatus(
            rootTrajectoryId,
            args.stepId,
            status,
            args.message.ifBlank { null },
          )
        }

        ProgressAction.ABANDON -> {
          // Map the reported step status to a Dismissed UI status if provided as COMPLETED or FAILED
          val dismissedStatus =
            when (args.status) {
              ProgressUi.ProgressUiStep.StepStatus.COMPLETED ->
                ProgressUi.Dismissed.Status.COMPLETED
              ProgressUi.ProgressUiStep.StepStatus.FAILED -> ProgressUi.Dismissed.Status.FAILED
              else -> null
            }
          val abandonMessage = args.message.ifBlank { null } ?: "Task was abandoned"
          service.dismissProgressUi(rootTrajectoryId, dismissedStatus, abandonMessage)
        }
      }

      // The summary reads args.status, not the derived status, so a step shown as WAITING_FOR_USER
      // is reported here as RUNNING.
      step.setResponse(Response.success(buildSuccessResponseMessage(args)))
    } catch (e: IllegalArgumentException) {
      step.setResponse(
        Response.error(
          "Failed to update task progress step '${args.stepId}': ${e.message}. If step '${args.stepId}' does not exist in the task progress, you MUST provide 'taskName', 'phases', and 'steps' to define or expand the task progress structure.",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      )
    } catch (e: IllegalStateException) {
      step.setResponse(
        Response.error(
          "Failed to update task progress: ${e.message}. Please initialize the task progress structure first by providing 'taskName', 'phases', and 'steps'.",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      )
    }
  }

  /**
   * For example, INITIALIZE with stepId "s1", status RUNNING, a blank message, taskName "Build",
   * two phases and three steps yields: Updated Task Progress for step 's1' (status=RUNNING,
   * taskName="Build", phases=2, steps=3). UPDATE_STEP with a blank stepId yields "Updated Task
   * Progress ()".
   */
  private fun buildSuccessResponseMessage(args: UpdateProgressUiArgs): String {
    if (args.action == ProgressAction.ABANDON) {
      val msgPart = if (args.message.isNotBlank()) " (message=\"${args.message}\")" else ""
      return "Abandoned Task Progress$msgPart"
    }

    val isStructureUpdate = args.action == ProgressAction.INITIALIZE
    val details = buildString {
      if (args.stepId.isNotBlank()) {
        append("status=${args.status}")
        if (args.message.isNotBlank()) {
          append(", message=\"${args.message}\"")
        }
      }
      if (isStructureUpdate) {
        // The separator is added only when step details were written before it, so the structure
        // part never starts with a comma.
        if (args.stepId.isNotBlank()) {
          append(", ")
        }
        append("taskName=\"${args.taskName}\"")
        append(", phases=${args.phases.size}")
        append(", steps=${args.steps.size}")
      }
    }

    val targetStepName = if (args.stepId.isNotBlank()) " for step '${args.stepId}'" else ""
    return "Updated Task Progress$targetStepName ($details)"
  }
}
