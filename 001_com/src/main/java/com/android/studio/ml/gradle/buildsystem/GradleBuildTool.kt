/*
 * Registers a Gradle tool named "gradle_build". The tool takes CliArgs and, for each call, returns
 * a GradleBuildHandler that runs through the tool's task executor. The nested Payload holds the
 * serializable record of a call: args, status and summary. It also derives the titles and status
 * text shown for that call.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.ui.buildsystem.BuildOutputState
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Executes the given Gradle tasks on the current project",
  examples = [
    "gradle_build(\"app:assembleDebug\")",
    "gradle_build(\"app:unitTests --stacktrace\")",
    "gradle_build(\"app:unitTests --tests org.gradle.SomeTest\")",
  ],
)
@ToolResult(description = "The output of the gradle build process")
class GradleBuildTool(val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.instance) :
  Tool<CliArgs> {
  companion object {
    const val NAME: String = "gradle_build"
  }

  override val name: String = NAME

  /**
   * Each call builds a new handler from the given context, args and this tool's executor.
   */
  override fun createHandler(context: ToolContext, args: CliArgs): ToolHandler {
    return GradleBuildHandler(context, args, taskExecutor)
  }

  /**
   * This constant id sits alongside payloadSerializer, which encodes and decodes the Payload class
   * below.
   */
  override val serializationId: String
    get() = "Payload_GradleBuildTool_v1"

  @Serializable
  @SerialName("GradleBuildPayload")
  internal data class Payload(
    override val args: CliArgs,
    override val status: Status = Status.Unknown,
    @Transient override val consoleState: List<String> = listOf(),
    override val persistedSummary: String = "",
    @Transient override val isRestored: Boolean = true,
  ) : ToolCallPayload<CliArgs>, BuildOutputState {
    override val title: String
      get() = when (status) {
        Status.Waiting -> runningDisplayText
        Status.Unknown,
        Status.FinishedWithErrors,
        Status.FinishedSuccessfully,
        Status.Interrupted,
        Status.Failed -> completedDisplayText
      }
    override val statusMessage: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.status")
    @get:Nls
    override val runningDisplayText: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.running", args.commandLine)
    @get:Nls
    override val completedDisplayText: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.completed", args.commandLine)
  }

  override val payloadSerializer: KSerializer<out ToolCallPayload<CliArgs>>
    get() = Payload.serializer()
}
