/*
 * Implements an agent tool that, for one Gradle sub-project named in the call arguments, lists
 * which of its source-set modules are test artifacts and returns them as JSON. GetTestArtifacts
 * creates a Handler for each call. The Handler runs inside a read action, defers to
 * handleCheckingSyncState, looks the sub-project up by Gradle path and serializes the filtered
 * artifacts. Payload carries the same arguments for serialization and supplies the localized
 * timeline texts.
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
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Returns the test artifacts for a main artifact of specified sub-project",
  instructions = "The project path can be queried via tools like get_gradle_artifact_from_file.",
  examples = [],
)
@ToolResult(
  description = """Returns a JSON array of objects, each representing a test artifact for the requested sub-project, containing the following information:
- subproject_path: Gradle path of the sub-project
- artifact_name: Name of the artifact in this sub-project
Returns an empty array ([]) if no test artifacts are found.""",
)
internal class GetTestArtifacts : Tool<ProjectCoordinate> {
  companion object {
    const val NAME = "get_test_artifacts_for_sub_project"
  }

  override val name: String = NAME

  /**
   * Declared read-only because the handler only reads the module model under a read action and
   * changes nothing.
   */
  override val isReadOnly: Boolean = true

  override val serializationId: String
    get() = "Payload_GetTestArtifacts_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<ProjectCoordinate>>
    get() = Payload.serializer()

  override fun createHandler(
    context: ToolContext,
    args: ProjectCoordinate,
  ): ToolHandler = Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: ProjectCoordinate) :
    GradleToolHandler<ProjectCoordinate> {
    override fun payload(): GradleToolPayload<ProjectCoordinate> = Payload(args)

    // The whole lookup runs inside readAction so the module model is read consistently, and the
    // block's result becomes the handler's response.
    override suspend fun handle(): Response? = readAction {
      val project = context.project

      handleCheckingSyncState(project) {
        val moduleManager = ModuleManager.getInstance(project)
        val modules: Array<Module> = moduleManager.modules

        // When there are no modules at all, an error is returned before any Gradle-path map is
        // built.
        if (modules.isEmpty()) {
          return@handleCheckingSyncState errorNoModules()
        }

        val modulesByGradlePath = buildModulesMap(project)
        // The lookup uses the exact Gradle path from the arguments, such as ":app", and an unknown
        // path yields a not-found error naming that path.
        val projectData = modulesByGradlePath[args.subproject_path] ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)

        // Only source-set modules passing isTestArtifact are kept, and each is mapped with the
        // requested path, so every entry's subproject_path equals the argument. When none match,
        // the JSON is an empty array.
        val artifacts = projectData.sourceSetModules
          .filter { it.isTestArtifact() }
          .map { it.toArtifact(args.subproject_path) }
        successResponse(createGson().toJson(artifacts))
      }
    }
  }

  @Serializable
  @SerialName("GetTestArtifactsPayload")
  class Payload(override val args: ProjectCoordinate) :
    GradleToolPayload<ProjectCoordinate> {
      /**
       * Both display texts put the sub-project path into localized bundle messages, one for the
       * running state and one for the completed state.
       */
      @get:Nls
      override val runningDisplayText: String
        get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getTestArtifacts.running", args.subproject_path)
      @get:Nls
      override val completedDisplayText: String
        get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.getTestArtifacts.completed", args.subproject_path)

  }
}
