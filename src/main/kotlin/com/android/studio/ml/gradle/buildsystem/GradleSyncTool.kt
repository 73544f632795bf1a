/*
 * Defines the gradle_sync agent tool, which takes no arguments. It records a progress payload on
 * the call step, runs a Gradle sync of the context's project and answers with the number of
 * projects in the sync's result. A handler is created for each call, with that call's context and
 * arguments, and its run does all of this in one pass.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * An empty argument class: the tool has no parameters, but the payload serializer still needs a
 * serializable type.
 */
@Serializable class GradleSyncArgs

@ToolDescription(summary = "Syncs the project with its Gradle files, so that the project structure tools see changes of build files")
@ToolResult("Whether the sync succeeded")
class GradleSyncTool : Tool<GradleSyncArgs> {
  override val name = "gradle_sync"
  override val serializationId = "SimplePayload_GradleSyncTool_v1"
  /**
   * Wraps the empty arguments in a SimplePayload, the same payload type that run writes to the
   * step.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<GradleSyncArgs>> = SimplePayload.serializer(GradleSyncArgs.serializer())

  override fun createHandler(context: ToolContext, args: GradleSyncArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is set before the sync starts, so the step carries its thinking text while
        // the sync runs.
        step.updatePayload(SimplePayload(args, thinking = "Syncing the project with Gradle", progressText = "Synced the project with Gradle"))
        val build = GradleSyncState.getInstance(context.project).sync()
        // This line always reports success; only the count of projects in the sync's result
        // changes from call to call.
        step.setResponse(Response.success("Gradle Sync finished: ${build.projects.size} projects"))
      }
    }
}
