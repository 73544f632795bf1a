/*
 * Defines the agent tool that builds the whole project with Gradle's assemble task and --continue.
 * With --continue, Gradle keeps running independent tasks after one fails, so more compile errors
 * are reported in one run. Its handler hands all the work to runGradleBuild and shows a
 * SimplePayload whose progress text comes from the build's summary.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A class with no arguments; the tool still needs a serializable argument type for its payload.
 */
@Serializable class GradleAssembleAllArgs

@ToolDescription(summary = "Assembles every module of the project (Gradle's assemble task) to check that the project compiles")
@ToolResult("Whether the build succeeded, with its compilation errors")
class GradleAssembleAllTool(private val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.instance) : Tool<GradleAssembleAllArgs> {
  override val name = "gradle_assemble_all"
  override val serializationId = "SimplePayload_GradleAssembleAllTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<GradleAssembleAllArgs>> = SimplePayload.serializer(GradleAssembleAllArgs.serializer())

  override fun createHandler(context: ToolContext, args: GradleAssembleAllArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        val tasks = GradleArgs(listOf("assemble"), listOf("--continue"))
        // The summary is empty until the build ends, so the progress text falls back to
        // "Assembling the project" while it runs. Afterwards it shows the first line of the
        // response text. Status and console lines are ignored.
        step.setResponse(
          runGradleBuild(context, step, tasks, taskExecutor) { _, _, summary ->
            SimplePayload(args, thinking = "Assembling the project", progressText = summary.lineSequence().first().ifEmpty { "Assembling the project" })
          }
        )
      }
    }
}
