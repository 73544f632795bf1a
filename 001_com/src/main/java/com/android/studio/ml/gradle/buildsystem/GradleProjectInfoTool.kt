/*
 * Answers an agent's request for one Gradle sub-project's structure and returns it as JSON.
 * `createHandler` builds a fresh `Handler` for each call. The handler runs under a read action and
 * a sync-state check. It resolves `ProjectData` either from the module map or from the module that
 * contains a given file. It then turns each source-set module into an `ArtifactInfo`, holding its
 * folders, its assemble and test tasks, and its test flag. `Payload` holds the same args and uses
 * them for timeline display text and for the tool's reported file paths.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.Tool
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
  summary = "Returns all relevant information on project structure at once for a given sub-project or file path.",
  instructions = "Provide either gradle_project_path or absolute_path.",
  examples = [],
)
@ToolResult(
  description = """
    A JSON object containing project information: gradle project path, build file location and details for all artifacts (source sets).
    For each artifact the following information is provided:
    - name
    - source folders
    - task name to assemble this artifact
    - gradle task name to run as test
    - is this a test artifact
  """
)
class GradleProjectInfoTool : Tool<GradleProjectInfoArgs> {
  companion object {
    const val NAME = "get_gradle_project_info"
  }
  override val name = NAME
  override val isReadOnly = true

  private class Handler(private val context: ToolContext, private val args: GradleProjectInfoArgs) :
      GradleToolHandler<GradleProjectInfoArgs> {
    override fun payload() = Payload(args)

    /**
     * The whole lookup runs inside `readAction`, so module, model and task data are read under the
     * IDE read lock. Error exits return through the `handleCheckingSyncState` label, so they leave
     * only the wrapped block.
     */
    override suspend fun handle() =
      readAction {
        val project = context.project
        handleCheckingSyncState(project) {
          // The Gradle project path wins; the file path is only used when no project path is given.
          val projectData: ProjectData
          // `isBlank` treats whitespace-only input as absent. For example, gradle_project_path "
          // " with absolute_path "/p/app/src/A.kt" takes the file branch. If both are blank, the
          // result is INVALID_ARGUMENTS.
          if (args.gradle_project_path.isBlank()) {
            if (args.absolute_path.isBlank()) {
              return@handleCheckingSyncState Response.error(
                "Either gradle_project_path or absolute_path must be provided",
                ToolExecutionStatus.INVALID_ARGUMENTS,
              )
            }
            projectData =
              findProjectDataForFile(project, File(args.absolute_path))?.projectData
                ?: return@handleCheckingSyncState Response.error(
                  "File not in project",
                  ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
                )
          } else {
            // The module map is keyed by the exact path string, so ":app" matches but ":app " or
            // "app" ends in `errorModuleNotFound`.
            projectData =
              buildModulesMap(project)[args.gradle_project_path]
                ?: return@handleCheckingSyncState errorModuleNotFound(
                  args.gradle_project_path
                )
          }
          val gradlePath = projectData.rootModule.gradlePath
          // The Android model comes from the root module only and is passed to every source set's
          // `getSourceFolders`.
          val gradleModel = GradleAndroidModel.get(projectData.rootModule.module)
          // Artifacts follow the order of `sourceSetModules`. A project with no source-set modules
          // gives an empty artifacts list rather than an error.
          val artifacts =
            projectData.sourceSetModules.map { sourceSetModule ->
              val tasksData = sourceSetModule.findTasksData()
              ArtifactInfo(
                sourceSetModule.sourceSetName,
                sourceSetModule.getSourceFolders(gradleModel).map { it.absolutePath },
                tasksData.fullAssembleTaskPath(),
                tasksData.fullTestTaskPath(),
                sourceSetModule.isTestArtifact(),
              )
            }
          val projectInfo =
            GradleProjectInfo(gradlePath, projectData.buildFileLocation, artifacts)
          successResponse(createGson().toJson(projectInfo))
        }
      }
  }

  override fun createHandler(
    context: ToolContext,
    args: GradleProjectInfoArgs,
  ): ToolHandler = Handler(context, args)

  /**
   * The snake_case property names are the JSON keys the agent reads. `build_file_location`,
   * `assemble_task` and `test_task` may be null when the project data or task data lacks them.
   */
  data class GradleProjectInfo(
    val gradle_project_path: String,
    val build_file_location: String?,
    val artifacts: List<ArtifactInfo>,
  )

  data class ArtifactInfo(
    val artifact_name: String,
    val source_folders: List<String>,
    val assemble_task: String?,
    val test_task: String?,
    val is_test: Boolean,
  )

  override val serializationId: String
    get() = "Payload_GradleProjectInfoTool_v1"

  override val payloadSerializer: KSerializer<Payload>
    get() = Payload.serializer()

  @Serializable
  @SerialName("GradleProjectInfoToolPayload")
  data class Payload(override val args: GradleProjectInfoArgs) :
    GradleToolPayload<GradleProjectInfoArgs>, PathProviderPayload {
    // The same precedence as `handle` is used here: project path first, then file path, then an
    // empty string when both are blank.
    @get:Nls
    override val runningDisplayText: String
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getProjectInfo.running",
          args.gradle_project_path.takeUnless { it.isBlank() }
            ?: args.absolute_path.takeUnless { it.isBlank() } ?: "",
        )

    @get:Nls
    override val completedDisplayText: String
      get() =
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.gradle.getProjectInfo.completed",
          args.gradle_project_path.takeUnless { it.isBlank() }
            ?: args.absolute_path.takeUnless { it.isBlank() } ?: "",
        )

    // Only `absolute_path` is reported. A call made with gradle_project_path alone yields an empty
    // list even though it resolves to a module.
    override suspend fun getPaths(project: Project): List<File> {
      return args.absolute_path.takeUnless { it.isBlank() }?.let { listOf(File(it)) } ?: emptyList()
    }
  }
}
