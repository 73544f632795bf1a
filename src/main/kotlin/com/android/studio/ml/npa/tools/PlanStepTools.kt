/*
 * Exposes two agent tools over the conversation's project plan: one replaces the plan's steps, the
 * other records a task's status and updates. Both build their handler through planHandler. It
 * shows a progress text, builds a PlanTools from the tool context on each run, and sets the step's
 * response to whatever that PlanTools call returns. Each tool's Args is the serializable argument
 * object the agent fills in, wrapped in a SimplePayload on the step.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.plan.TaskStatus
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The conversation's [PlanTools], over `.agent/plan.md` and the session's memory. */
private fun ToolContext.planTools() = PlanTools(project, conversationId, rootSessionStorage.root)

/** A plan tool: [run] answers from the conversation's [PlanTools]. */
private fun <A> planHandler(args: A, text: String, run: PlanTools.() -> Response, context: ToolContext) =
  object : ToolHandler {
    // The payload goes on the step before the plan call, so the progress text is shown while the
    // call runs.
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(SimplePayload(args, thinking = text, progressText = text))
      // A new PlanTools is made on every run from the context, so the tool object itself holds no
      // plan state.
      step.setResponse(context.planTools().run())
    }
  }

@ToolDescription(
  summary = "Saves the project plan's steps and returns the next task.",
  description = "Replaces the steps of the project plan (.agent/plan.md); each step is a JSON object of a PlanStep.",
  examples = ["planner_save_plan_steps(steps = [\"{\\\"id\\\": \\\"Task_1_Screen\\\", \\\"description\\\": \\\"Add the screen\\\", \\\"status\\\": \\\"PENDING\\\"}\"])"],
)
class SavePlanStepsTool : Tool<SavePlanStepsTool.Args> {
  /**
   * This is the name the agent calls, as in the description's example.
   */
  override val name = "planner_save_plan_steps"
  override val serializationId = "SimplePayload_SavePlanStepsTool_v1"
  /**
   * Serializes the SimplePayload that planHandler puts on the step, with these Args inside it.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>> = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    planHandler(args, "Saving the plan", { savePlanSteps(args.steps) }, context)

  /**
   * Each entry is a JSON string rather than an object, so the agent passes the steps as escaped
   * strings, as the example shows.
   */
  @Serializable
  data class Args(@ToolArgument(description = "The plan's steps, each a JSON string of a PlanStep.") val steps: List<String>)
}

@ToolDescription(
  summary = "Records a task's outcome in the project plan and returns the next task.",
  description = "Sets the status (COMPLETED, IN_PROGRESS or BLOCKED) and the detailed updates of a task of the project plan.",
  examples = ["update_task(task_id = \"Task_1_Screen\", status = \"COMPLETED\", detailed_updates = \"The screen builds.\")"],
)
class UpdateTaskTool : Tool<UpdateTaskTool.Args> {
  override val name = "update_task"
  override val serializationId = "SimplePayload_UpdateTaskTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>> = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    planHandler(args, "Updating ${args.task_id}", { updateTask(args.task_id, args.status, args.detailed_updates) }, context)

  /**
   * The snake_case property names are the argument names the agent uses. status is read into
   * TaskStatus, and detailed_updates may be left out, in which case it is an empty text.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The id of the task.") val task_id: String,
    @ToolArgument(description = "The task's new status: COMPLETED, IN_PROGRESS or BLOCKED.") val status: TaskStatus,
    @ToolArgument(description = "What was done, in markdown.") val detailed_updates: String = "",
  )
}
