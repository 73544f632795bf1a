/*
 * Answers a tool call that names a Gradle sub-project path with the location of that sub-project's
 * build file. Each call gets its own Handler, which looks the path up in the map from
 * buildModulesMap inside a read action and handleCheckingSyncState, then stores the found location
 * in its Payload before replying. The Payload later reports that location as a file list and
 * supplies the timeline texts.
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
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/** Provides the means for querying the location of a build file for a given gradle sub-project. */
@ToolDescription(
  summary = "Returns the location of the build file for the given sub-project",
  instructions =
    "The project path can be queried via tools like get_gradle_artifact_from_file.",
)
@ToolResult("The path to the build file or an error if it the sub-project was not found.")
class GetBuildFileLocation : Tool<ProjectCoordinate> {
  /**
   * A new Handler, and with it a new Payload, is made for every call, so a found path never leaks
   * between calls.
   */
  override fun createHandler(context: ToolContext, args: ProjectCoordinate): ToolHandler = Handler(context, args)

  override val name = NAME

  override val isReadOnly = true

  override val serializationId: String
    get() = "Payload_GetBuildFileLocation_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<ProjectCoordinate>>
    get() = Payload.serializer()

  private class Handler(private val context: ToolContext, private val args: ProjectCoordinate): GradleToolHandler<ProjectCoordinate> {
    // payload() returns this same object, so the path set in handle() is seen by whoever reads the
    // payload afterwards.
    private val payload = Payload(args)

    override fun payload(): GradleToolPayload<ProjectCoordinate> = payload

    override suspend fun handle(): Response {
      return com.intellij.openapi.application.readAction {
        val project = context.project
        project.handleCheckingSyncState {
          val projects = buildModulesMap(project)
          // An unknown path returns the error straight from the lambda, leaving buildFilePath
          // null.
          val artifact = projects[args.subproject_path] ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
          val buildFilePath = artifact.buildFileLocation
          // Set before the null check, so a module with no build file leaves the payload holding
          // null.
          payload.buildFilePath = buildFilePath
          buildFilePath?.let { successResponse(it) } ?: errorNoBuildFile(args.subproject_path)
        }
      }
    }
  }

  @Serializable
  @SerialName("GetBuildFileLocationPayload")
  class Payload(override val args: ProjectCoordinate): GradleToolPayload<ProjectCoordinate>, PathProviderPayload {
    var buildFilePath: String? = null

    override val runningDisplayText: String
      @Nls get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getBuildFileLocation.running", args.subproject_path)
    override val completedDisplayText: String
      @Nls get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getBuildFileLocation.completed", args.subproject_path)

    /**
     * Until handle() has stored a path, or when the lookup failed, this yields an empty list
     * rather than a file.
     */
    override suspend fun getPaths(project: Project) = buildFilePath?.let { listOf(File(it)) } ?: listOf()
  }

  companion object {
    const val NAME = "get_build_file_location"
  }
}
