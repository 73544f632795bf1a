/*
 * Exposes an agent tool that takes a Gradle subproject path and an artifact name and answers with
 * the full path of the Gradle task that assembles that artifact. The tool class supplies the
 * tool's name, serialization id and Payload serializer, and createHandler builds a Handler for
 * each call. The handler reads the project model inside a read action and looks up the subproject
 * by its Gradle path. It then finds the source set matching the artifact name and returns that
 * source set's full assemble task path. If there are no modules, or the subproject, artifact or
 * task data is missing, it returns an error response instead.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolResult(description = "The name of the Gradle task to run")
@ToolDescription(
  summary = "Returns the name of the task to build the given artifact",
  instructions =
    "The input should not be inferred from path and other data. It should be based on returned values of get_gradle_artifact_from_file\n",
)
class GetAssembleTaskForArtifact : Tool<ArtifactCoordinate> {
  override val name: String
    get() = NAME

  /**
   * The handler only reads the project model under readAction and changes nothing.
   */
  override val isReadOnly: Boolean
    get() = true

  override val serializationId: String
    get() = "Payload_GetAssembleTaskForArtifact_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<ArtifactCoordinate>>
    get() = Payload.serializer()

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    Handler(context, args)

  @Serializable
  @SerialName("GetAssembleTaskForArtifactPayload")
  class Payload(override val args: ArtifactCoordinate) : GradleToolPayload<ArtifactCoordinate> {
    // The running and completed texts pass the same two arguments, subproject path then artifact
    // name.
    override val runningDisplayText: @Nls String
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getAssembleTask.running",
          args.subproject_path,
          args.artifact_name,
        )

    override val completedDisplayText: @Nls String
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getAssembleTask.completed",
          args.subproject_path,
          args.artifact_name,
        )
  }

  private class Handler(
    private val context: ToolContext,
    private val args: ArtifactCoordinate,
  ) : GradleToolHandler<ArtifactCoordinate> {
    override fun payload(): GradleToolPayload<ArtifactCoordinate> = Payload(args)

    override suspend fun handle(): Response {
      // Holding the read lock for the whole lookup keeps the module map and source sets consistent
      // with each other.
      return readAction {
        val project: Project = context.project
        handleCheckingSyncState(project) {
          val modulesByGradlePath = buildModulesMap(project)
          // An empty map gets its own error, so the module-not-found error is reported only when
          // some modules exist.
          if (modulesByGradlePath.isEmpty()) {
            return@handleCheckingSyncState errorNoModules()
          }
          val projectData: ProjectData =
            modulesByGradlePath[args.subproject_path]
              ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
          // The artifact is identified by the name of its source set.
          val sourceSetModule: SourceSetModuleData =
            projectData.sourceSetModules.firstOrNull { it.sourceSetName == args.artifact_name }
              ?: return@handleCheckingSyncState errorArtifactNotFoundInProject(
                args.artifact_name,
                projectData,
              )
          // A null task path becomes an error naming both inputs, e.g. artifact "main" in ":app"
          // gives "Missing assemble task data for artifact main for gradle project :app".
          sourceSetModule.findTasksData().fullAssembleTaskPath()?.let { successResponse(it) }
            ?: Response.error(
              "Missing assemble task data for artifact " +
                args.artifact_name +
                " for gradle project " +
                args.subproject_path,
              ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
            )
        }
      }
    }
  }

  companion object {
    const val NAME = "get_assemble_task_for_artifact"
  }
}
