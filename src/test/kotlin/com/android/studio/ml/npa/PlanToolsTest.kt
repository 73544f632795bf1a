/*
 * Drives the plan tools in the order they depend on each other. planner_save_plan_steps must run
 * first, because update_task finds tasks by id in the saved plan. Saving writes .agent/plan.md and
 * a "Project plan" note in session memory. Updating rewrites the task's status and updates in that
 * file and answers with the next task.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.MemoryTools
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.AgentEnvironmentImpl
import com.google.studiobot.agentsdk.tools.DefaultSessionStorage
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlin.test.Test
import kotlin.test.assertContains

class PlanToolsTest {
  @Test
  fun `the planner saves the plan to agent plan md and memory, and update_task completes a task and hands on the next`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.NPA_SAVE_PLAN_STEPS, ToolSetId.NPA_PLAN))).use { host ->
      val steps = listOf(
        """{"id": "Task_1_List", "description": "Show the notes list", "status": "PENDING"}""",
        """{"id": "Task_2_Run", "description": "Run and verify", "status": "PENDING", "acceptanceCriteria": ["app does not crash"]}""",
      )
      // Each step is passed as a JSON string; the reply echoes the saved steps as compact JSON.
      val saved = host.call("planner_save_plan_steps", mapOf("steps" to steps)).response.message!!
      assertContains(saved, "Plan saved successfully.")
      assertContains(saved, "\"id\":\"Task_1_List\"")
      val plan = host.file(".agent/plan.md")
      // Task_1_List was given as PENDING but is saved IN_PROGRESS, being the first task.
      assertContains(plan.readText(), "### Task_1_List: Show the notes list\n- **Status:** IN_PROGRESS")
      val root = DefaultSessionStorage(host.project, AgentEnvironmentImpl.getProductionEnvironment(host.project), host.conversation.id).root
      // The memory note is read through MemoryTools at the session root the host uses, the same
      // path as in the recall test.
      assertContains(MemoryTools(root.resolve("memory.json")).recall("Project plan")!!.content, "Current in progress: Task_1_List")

      // Completing Task_1_List returns Task_2_Run as the next task, and its updates text is
      // recorded under the task in plan.md.
      val updated = host.call("update_task", mapOf("task_id" to "Task_1_List", "status" to "COMPLETED", "detailed_updates" to "The list shows.")).response.message!!
      assertContains(updated, "Here is the next task")
      assertContains(updated, "\"id\":\"Task_2_Run\"")
      assertContains(plan.readText(), "- **Status:** COMPLETED\n- **Updates:** The list shows.")
      // An id missing from the plan yields a message naming that id, rather than a new task.
      assertContains(host.call("update_task", mapOf("task_id" to "Task_9", "status" to "BLOCKED")).response.message!!, "Task with ID 'Task_9' not found.")
    }
}
