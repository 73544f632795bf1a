/*
 * Checks that calling product_design_agent in a new-project agent runs a designer sub-agent and
 * writes its brief into .agent/plan.md. The plan keeps the description exactly as given, while the
 * designer's prompt receives it trimmed.
 */
package com.android.studio.ml.npa

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class NewProjectAgentV2Test {
  @Test
  fun `in a new-project conversation product_design_agent runs the designer and saves its brief in the plan`() =
    ToolTestHost(NewProjectAgentV2.createAgentConfig()).use { host ->
      val response = host.call("product_design_agent", mapOf("projectDescription" to "A notes app ")).response
      assertEquals(ToolExecutionStatus.SUB_AGENT_RESULT, response.executionStatus)
      // The sub-agent's answer begins with "Echo: " followed by its request.
      assertContains(response.message!!, "Echo: Generate a project brief for an Android app")
      val plan = host.file(".agent/plan.md").readText()
      // The plan's heading section keeps the trailing space of "A notes app ".
      assertContains(plan, "# Project Plan\n\nA notes app \n")
      assertContains(plan, "## Project Brief\n\nEcho: Generate a project brief")
      // In the prompt section the description appears trimmed, directly followed by a newline.
      assertContains(plan, "PROJECT DESCRIPTION:\nA notes app\n")
    }
}
