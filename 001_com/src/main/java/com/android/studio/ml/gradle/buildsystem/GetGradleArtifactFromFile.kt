/*
 * Provides a read-only agent tool that maps an absolute file path to the Gradle artifact whose
 * synced source sets include that file. The tool creates a serializable Payload that holds the
 * path, which feeds the timeline display text and names the file the call touches. It also creates
 * a Handler that does the lookup. The handler checks the file on disk first, then resolves project
 * data inside a read action wrapped by handleCheckingSyncState, and returns the artifact
 * coordinate and source type as JSON or an error status.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.tools.PathProviderPayload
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
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Returns an artifact that contains the provided file in its sources",
  instructions = "The result can be used to request more information about the project structure, " +
                 "e.g. in get_test_artifacts_for_sub_project, get_source_folders_for_artifact, " +
                 "get_assemble_task_for_artifact, get_test_task_for_artifact, get_artifact_consumers tools.",
  examples = []
)
@ToolResult(
  description = "Returns a JSON object which represents an artifact containing the file, with the following information:\n" +
                "- subproject_path: Gradle path of the sub-project\n" +
                "- artifact_name: Name of the artifact in this sub-project\n" +
                "- sources: the type of source folder that contains the file. It could be Java, Kotlin, Android resources, Android assets, etc..."
)
class GetGradleArtifactFromFile : Tool<AbsolutePath> {

  companion object {
    const val NAME = "get_gradle_artifact_from_file"
  }

  override val name: String = NAME
  override val isReadOnly: Boolean = true

  /**
   * Fixed identifier for the payload format, paired with the Payload serializer returned below.
   */
  override val serializationId: String
    get() = "Payload_GetGradleArtifactFromFile_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<AbsolutePath>>
    get() = Payload.serializer()

  /**
   * Each call builds a fresh Handler bound to its own context and arguments, so calls share no
   * handler state.
   */
  override fun createHandler(context: ToolContext, args: AbsolutePath): ToolHandler = Handler(context, args)

  @Serializable
  @SerialName("GetGradleArtifactFromFilePayload")
  class Payload(
    override val args: AbsolutePath
  ) : GradleToolPayload<AbsolutePath>, PathProviderPayload {
    override val runningDisplayText: @Nls String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.running", File(args.absolutePath).name)

    override val completedDisplayText: @Nls String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getArtifactFromFile.completed", File(args.absolutePath).name)

    // Reports only the single target file as the path this call concerns, whatever the project
    // passed in.
    override suspend fun getPaths(project: Project): List<File> = listOf(File(args.absolutePath))
  }

  private class Handler(
    private val context: ToolContext,
    private val args: AbsolutePath
  ) : GradleToolHandler<AbsolutePath> {

    override suspend fun handle(): Response {
      val file = File(args.absolutePath)
      // This check runs before the read action, so a missing file returns ERR_FILE_NOT_FOUND
      // without touching project data.
      if (!file.exists()) {
        return Response.error("File does not exist", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }

      // Project model lookups happen under readAction so the Gradle data is read while the
      // platform read lock is held.
      return readAction {
        val project = context.project
        handleCheckingSyncState(project) {
          // A null result means no project data covers the file. The labelled return leaves only
          // the lambda and hands its error back as the response.
          val result = findProjectDataForFile(project, file)
                       ?: return@handleCheckingSyncState Response.error("File not in project", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)

          val sourceSetModuleData = result.sourceSetModuleData
          // Here the sub-project is known but no source set claims the file, which is a different
          // error from the file lying outside the project.
          if (sourceSetModuleData == null) {
            return@handleCheckingSyncState Response.error(
              "File could not be attributed to any Gradle artifact. It is part of the '${result.projectData.rootModule.gradlePath}' " +
              "sub-project, but not included in any of its synced source sets. It might be part of a different build variant or simply not "
              + "included in any source sets.",
              ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
            )
          }

          val gradlePath = result.projectData.rootModule.gradlePath
          val coordinate = sourceSetModuleData.toArtifact(gradlePath)
          // A missing source type does not fail the call; the artifact is still returned with
          // "N/A".
          val sourceType = result.sourceType ?: "N/A"
          successResponse(createGson().toJson(ArtifactWithSourceType(coordinate, sourceType)))
        }
      }
    }

    /**
     * Rebuilds the payload from the same arguments the handler was created with.
     */
    override fun payload(): GradleToolPayload<AbsolutePath> = Payload(args)
  }

}
