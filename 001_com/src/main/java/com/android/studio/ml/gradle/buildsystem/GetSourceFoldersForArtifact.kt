/*
 * Exposes a read-only agent tool that takes an artifact coordinate and returns the source folders
 * of that artifact as a JSON array of file URIs. createHandler wraps the context and arguments in
 * a Handler. Handler.handle resolves the artifact and its source set through findArtifact, reads
 * the Gradle Android model of the root module and serializes the folders. Payload carries the same
 * arguments for serialization and builds the timeline labels shown while the tool runs and after
 * it completes.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.application.readAction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  "Returns the source folders for the provided artifact if it exists",
  instructions =
    "The input should not be inferred from path and other data." +
      " It should be based on returned values of get_gradle_artifact_from_file.",
)
@ToolResult(description = "An array of folders")
class GetSourceFoldersForArtifact : Tool<ArtifactCoordinate> {

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler {
    return Handler(context, args)
  }

  override val name = NAME

  override val serializationId: String
    get() = "Payload_GetSourceFoldersForArtifact_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<ArtifactCoordinate>>
    get() = Payload.serializer()

  /**
   * The handler only reads project state inside readAction and makes no changes.
   */
  override val isReadOnly = true

  private class Handler(private val context: ToolContext, private val args: ArtifactCoordinate) :
    GradleToolHandler<ArtifactCoordinate> {

    override fun payload(): GradleToolPayload<ArtifactCoordinate> {
      return Payload(args)
    }

    override suspend fun handle(): Response {
      // readAction runs the block under the IDE read lock, so the project and Gradle models stay
      // consistent while they are queried.
      return readAction {
        val project = context.project
        handleCheckingSyncState(project) {
          // findArtifact yields a pair of the requested project data and the matching source set,
          // which are destructured here.
          val (requestedProjectData, sourceSet) = findArtifact(context.project, args)
          val rootModule = requestedProjectData.rootModule
          // The model comes from the root module of the requested project data, and the source set
          // resolves its folders against it.
          val model = GradleAndroidModel.get(rootModule.module)
          val folders = sourceSet.getSourceFolders(model)
          val gson = createGson()
          // Folders are reported as file URIs
          successResponse(gson.toJson(folders.map { it.toURI() }))
        }
      }
    }
  }

  @Serializable
  @SerialName("GetSourceFoldersForArtifactPayload")
  class Payload(override val args: ArtifactCoordinate) : GradleToolPayload<ArtifactCoordinate> {

    override val runningDisplayText: String
      @Nls
      get() {
        // Both labels take the subproject path and artifact name from args as message arguments.
        return SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getSourceFolders.running",
          args.subproject_path,
          args.artifact_name
        )
      }

    override val completedDisplayText: String
      @Nls
      get() {
        return SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getSourceFolders.completed",
          args.subproject_path,
          args.artifact_name
        )
      }
  }

  companion object {
    /**
     * The same constant supplies the tool's name property.
     */
    const val NAME = "get_source_folders_for_artifact"
  }
}
