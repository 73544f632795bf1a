/*
 * Models an agent's task plan, keeps the current plan of each session in memory, and provides the
 * set_plan_state tool that sets it. PlanManager holds one StateFlow per session id. The tool
 * writes through addPlan, and any reader can collect planFlow to see each change. Every call to
 * the tool sends the whole list of steps, so each call replaces the stored plan whole.
 */
package com.google.aiplugin.agents.tools.plan

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Serialized by name, so the model's arguments must spell the states exactly PLANNED, ONGOING or
 * DONE.
 */
@Serializable
enum class PlanStepState {
  PLANNED,
  ONGOING,
  DONE,
}

@Serializable data class PlanStep(val id: String, val description: String, val state: PlanStepState)

/** An agent's plan of a task, as the conversation shows it while the agent works. */
@Serializable data class Plan(val steps: List<PlanStep>)

/** The plans of the sessions (conversations) that have one. */
object PlanManager {
  /**
   * Entries are made on first access by any method, even getPlan or clearPlan, and nothing here
   * removes them.
   */
  private val plans = ConcurrentHashMap<String, MutableStateFlow<Plan?>>()

  /**
   * Kotlin's getOrPut on a ConcurrentMap never replaces an existing entry. All callers for a
   * session therefore share one flow, and a planFlow collected before addPlan still sees the plan.
   */
  private fun flow(sessionId: String): MutableStateFlow<Plan?> = plans.getOrPut(sessionId) { MutableStateFlow(null) }

  /** The plan of [sessionId] as it changes; null while it has none. */
  fun planFlow(sessionId: String): StateFlow<Plan?> = flow(sessionId).asStateFlow()

  fun getPlan(sessionId: String): Plan? = flow(sessionId).value

  fun addPlan(sessionId: String, plan: Plan) {
    flow(sessionId).value = plan
  }

  fun clearPlan(sessionId: String) {
    flow(sessionId).value = null
  }

  fun updateStepState(sessionId: String, stepId: String, state: PlanStepState) {
    // update retries until no other write intervened, so concurrent changes are not lost. With no
    // plan, the value stays null. Every step with a matching id changes; for example, setting id
    // "2" to DONE turns [1 DONE, 2 ONGOING] into two DONE steps.
    flow(sessionId).update { plan -> plan?.copy(steps = plan.steps.map { if (it.id == stepId) it.copy(state = state) else it }) }
  }
}

@Serializable
data class SetPlanStateArgs(
  @ToolArgument("The plan's steps in order, each with an id, a description and its state: PLANNED, ONGOING or DONE.") val steps: List<PlanStep>,
)

@Serializable
data class SetPlanStatePayload(override val args: SetPlanStateArgs) : ToolCallPayload<SetPlanStateArgs> {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.PLAN

  override val runningDisplayText: String
    get() = "Updating the plan"

  /**
   * For example, two steps with one DONE gives "Plan: 1 of 2 steps done".
   */
  override val completedDisplayText: String
    get() = "Plan: ${args.steps.count { it.state == PlanStepState.DONE }} of ${args.steps.size} steps done"
}

@ToolDescription(
  summary = "Sets the plan of the task, which the user sees: its steps and which are planned, ongoing and done.",
  instructions = "Set the plan when you start a task of several steps, and again each time a step starts or is done.",
  examples = ["set_plan_state(steps = [{id = \"1\", description = \"Add the screen\", state = \"DONE\"}, {id = \"2\", description = \"Wire navigation\", state = \"ONGOING\"}])"],
)
@ToolResult("The plan as set.")
class SetPlanStateTool : Tool<SetPlanStateArgs> {
  override val name: String = "set_plan_state"
  override val serializationId: String = "SetPlanStatePayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<SetPlanStateArgs>>
    get() = SetPlanStatePayload.serializer()

  override fun createHandler(context: ToolContext, args: SetPlanStateArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SetPlanStatePayload(args))
        // Stored under the conversation id, so readers must pass that id as sessionId.
        PlanManager.addPlan(context.conversationId, Plan(args.steps))
        // Writes one line per step, such as "[DONE] 1. Add the screen". An empty list stores an
        // empty plan, not null, and answers "The plan is empty."
        step.setResponse(Response.success(args.steps.joinToString("\n") { "[${it.state}] ${it.id}. ${it.description}" }.ifEmpty { "The plan is empty." }))
      }
    }
}
