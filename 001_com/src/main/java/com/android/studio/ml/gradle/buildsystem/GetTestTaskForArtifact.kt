/*
 * Maps a subproject path and an artifact name to the full Gradle test task path for that artifact,
 * as a read-only agent tool. Each call gets its own Handler, which runs under a read action and
 * inside handleCheckingSyncState. It looks up the module in the map built from the project, then
 * the source set module with the matching name, then that module's tasks data. Each failed step
 * returns its own error response instead of a task name. Payload carries the same arguments for
 * serialization and for the running and completed timeline text.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Returns the name of the task to run a test for the given artifact",
  instructions =
    "Use this to know how to run the tests on an artifact. If you need to find this artifact, you can use get_test_artifacts_for_sub_project from the main artifact. This must be called on a test artifact type only.\n\n" +
      "The input should not be inferred from path and other data. It should be based on returned values of get_gradle_artifact_from_file.",
)
@ToolResult(description = "A task name to run tests in Gradle")
class GetTestTaskForArtifact : Tool<ArtifactCoordinate> {
  companion object {
    const val NAME = "get_test_task_for_artifact"
  }

  override val name = NAME
  override val isReadOnly = true
  override val serializationId = "Payload_GetTestTaskForArtifact_v1"
  override val payloadSerializer = Payload.serializer()

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler {
    return Handler(context, args)
  }

  private class Handler(
    private val context: ToolContext,
    private val args: ArtifactCoordinate,
  ) : GradleToolHandler<ArtifactCoordinate> {
    override fun payload() = Payload(args)

    /**
     * readAction keeps read access for the whole lookup, so the modules map and the task data come
     * from one model state.
     */
    override suspend fun handle(): Response = readAction {
      val project = context.project
      handleCheckingSyncState(project) {
        val modules = buildModulesMap(project)
        if (modules.isEmpty()) {
          return@handleCheckingSyncState errorNoModules()
        }

        // The lookup matches subproject_path exactly as a key, with no normalization here.
        val module = modules[args.subproject_path]
        if (module == null) {
          return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
        }

        // The first source set module whose sourceSetName equals artifact_name is used, and any
        // later duplicates are ignored.
        val artifact =
          module.sourceSetModules.find { it.sourceSetName == args.artifact_name }
            ?: return@handleCheckingSyncState errorArtifactNotFoundInProject(
              args.artifact_name,
              module,
            )

        // A null path means the artifact exists but its tasks data yields no test task, which
        // gives the GRADLE_ERR_MISSING_DATA error below rather than a not-found error.
        val taskPath = artifact.findTasksData().fullTestTaskPath()
        if (taskPath != null) {
          successResponse(taskPath)
        }
        else {
          Response.error(
            "Missing test data for artifact '${args.artifact_name}' for gradle project ${args.subproject_path}",
            ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
          )
        }
      }
    }
  }

  @Serializable
  @SerialName("GetTestTaskForArtifactPayload")
  class Payload(override val args: ArtifactCoordinate) : GradleToolPayload<ArtifactCoordinate> {
    /**
     * Both texts pass the same two arguments to their bundle messages, subproject path first and
     * artifact name second.
     */
    override val runningDisplayText
      @Nls
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getTestTask.running",
          args.subproject_path,
          args.artifact_name,
        )

    override val completedDisplayText
      @Nls
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getTestTask.completed",
          args.subproject_path,
          args.artifact_name,
        )
  }
}
