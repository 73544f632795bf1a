/*
 * Lets a tool be written as one suspend block that returns text. The ToolHandler factory wraps the
 * block so its text becomes a success response on the step.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response

/** How a tool's call ended. */
enum class ToolInvocationStatus {
  COMPLETE,
}

/** The text a tool's call answers, and how the call ended. */
data class ToolExecutionResult(val result: String, val status: ToolInvocationStatus)

/** A handler that runs [block] and answers its result (the form of tools that compute a text and record nothing else). */
fun ToolHandler(block: suspend () -> ToolExecutionResult): ToolHandler =
  object : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Only result reaches the step, as a success response. The returned status is not read here,
      // and no payload is set.
      step.setResponse(Response.success(block().result))
    }
  }
