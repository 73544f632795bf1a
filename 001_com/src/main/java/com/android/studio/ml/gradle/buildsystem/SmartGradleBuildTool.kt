/*
 * Defines the agent tool that runs Gradle builds: its description tells the model when to choose
 * ASSEMBLE, TEST or CLI, and createHandler builds a new SmartGradleBuildHandler for each call from
 * that call's arguments and the tool's shared task executor. The call's state lives in a
 * serializable Payload, which also supplies the timeline texts. serializationId and
 * payloadSerializer together name and encode that payload.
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

/**
 * Executes Gradle build on the current project.
 */
@ToolDescription(
  summary = "Executes Gradle build on the current project",
  description = "Depending on the 'operation' argument this tool either first calculates required tasks based " +
                "on the provided context or just runs the provided tasks.",
  instructions = """Select requires operation types based on the following:
    * ASSEMBLE must be used to run assemble tasks for file or artifact, use this to only check that project builds without running the tests.
    * TEST must be used to run test tasks for file or artifact, use this to run tests.
    * CLI must only be used to run customised list of tasks and command line arguments.
  """,
  examples =
    [
      """gradle_build(operation = "ASSEMBLE", path = "/path/to/src/File.kt")""",
      """gradle_build(operation = "ASSEMBLE", artifact = ":app:main")""",
      """gradle_build(operation = "ASSEMBLE", artifact = ":app:unitTest")""",
      """gradle_build(operation = "TEST", artifact = ":app:unitTest")""",
      """gradle_build(operation = "CLI", commandLine = ":app:tasks --stacktrace")""",
    ],
)
@ToolResult(description = "The output of the gradle build process")
class SmartGradleBuildTool(val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.instance) :
  Tool<GradleBuildArgs> {

  /**
   * The model invokes the tool by this name, as in the gradle_build(...) examples above.
   */
  override val name = "gradle_build"

  @Serializable
  @SerialName("SmartGradleBuildPayload")
  data class Payload(
    override val args: GradleBuildArgs,
    val resolvedGradleCommandLine: String?,
    override val status: Status = Status.Unknown,
    @Transient override val consoleState: List<String> = emptyList(),
    override val persistedSummary: String = "",
    @Transient override val isRestored: Boolean = true,
  ) : ToolCallPayload<GradleBuildArgs>, BuildOutputState {

    @get:Nls
    override val runningDisplayText: String
      get() {
        // A null resolvedGradleCommandLine is passed as an empty string, so the message still
        // renders before the command line is known.
        return SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.running",
          resolvedGradleCommandLine ?: "",
        )
      }

    @get:Nls
    override val completedDisplayText: String
      get() {
        return SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.completed",
          resolvedGradleCommandLine ?: "",
        )
      }

    override val statusMessage: String
      get() {
        return SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.status")
      }
  }

  override fun createHandler(context: ToolContext, args: GradleBuildArgs): ToolHandler {
    // A new handler is made for every call, but all handlers share one executor,
    // GradleTaskExecutor.instance unless another is given to the constructor.
    return SmartGradleBuildHandler(context, args, taskExecutor)
  }

  override val serializationId: String
    get() = "Payload_SmartGradleBuildTool_v1"

  // This must stay consistent with serializationId.
  override val payloadSerializer: KSerializer<Payload>
    get() = Payload.serializer()
}
