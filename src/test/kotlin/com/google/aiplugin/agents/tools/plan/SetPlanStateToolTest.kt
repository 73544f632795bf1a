/*
 * Checks that a set_plan_state call from an agent given only that tool set stores the steps as the
 * conversation's plan in PlanManager, keyed by conversation id, and that updateStepState changes
 * one step by its id.
 */
package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlin.test.Test
import kotlin.test.assertEquals

class SetPlanStateToolTest {
  @Test
  fun `set_plan_state sets the conversation's plan`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.SET_PLAN_STATE))).use { host ->
      val steps = listOf(mapOf("id" to "1", "description" to "Add screen", "state" to "DONE"), mapOf("id" to "2", "description" to "Wire it", "state" to "ONGOING"))
      host.call("set_plan_state", mapOf("steps" to steps))
      val plan = PlanManager.getPlan(host.conversation.id)!!
      assertEquals(listOf(PlanStepState.DONE, PlanStepState.ONGOING), plan.steps.map { it.state })
      // Step "2" is second in the list, so its new state shows at index 1.
      PlanManager.updateStepState(host.conversation.id, "2", PlanStepState.DONE)
      assertEquals(PlanStepState.DONE, PlanManager.getPlan(host.conversation.id)!!.steps[1].state)
    }
}
