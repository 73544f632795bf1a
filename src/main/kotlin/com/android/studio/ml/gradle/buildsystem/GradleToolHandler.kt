/*
 * Holds the shared frame of the Gradle agent tools. GradleToolHandler's run records the tool's
 * payload on the step, then turns handle's result into the step's response: a null result becomes
 * an error, and a thrown GradleToolError becomes the response it carries. The argument classes
 * give the tool parameters their serialized names, and ModuleData links an IDE module to its
 * Gradle paths. The top-level functions forward to the same-named functions on Project.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.Serializable

/** A Gradle tool's call: it records [payload] and answers [handle]'s response, or the response of a thrown [GradleToolError]. */
interface GradleToolHandler<T> : ToolHandler {
  /**
   * Run calls this before handle, so the step holds the call's payload even when handle fails.
   */
  fun payload(): GradleToolPayload<T>

  /**
   * A null result is turned by run into an error response reading "No result".
   */
  suspend fun handle(): Response?

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(payload())
    // Only GradleToolError is caught here; any other exception propagates out of run.
    step.setResponse(try { handle() ?: Response.error("No result") } catch (e: GradleToolError) { e.response })
  }
}

interface GradleToolPayload<T> : ToolCallPayload<T>

/** Ends a Gradle tool's call with [response]. */
class GradleToolError(val response: Response) : Exception(response.message)

/** A module of the IDE project with its Gradle link: the type ("sourceSet" or null for a project's holder) and paths. */
data class ModuleData(
  val module: Module,
  val externalModuleType: String?,
  val gradlePath: String,
  val rootProjectPath: String?,
  val linkedProjectPath: String?,
)

/**
 * The snake_case property names are the argument names the model sees, because kotlinx
 * serialization uses property names as keys.
 */
@Serializable
data class ProjectCoordinate(@property:ToolArgument("Gradle path of the sub-project, e.g. :app") val subproject_path: String)

@Serializable
data class ArtifactCoordinate(
  @property:ToolArgument("Gradle path of the sub-project, e.g. :app") val subproject_path: String,
  @property:ToolArgument("Name of the artifact (source set) in the sub-project, e.g. main") val artifact_name: String,
)

@Serializable
data class AbsolutePath(@property:ToolArgument("Absolute path of the file") val absolutePath: String)

/** An artifact and the kind of source folder holding a file, written flat in JSON. */
class ArtifactWithSourceType(coordinate: ArtifactCoordinate, val sources: String) {
  /**
   * The coordinate is only a constructor parameter, so these two values and sources are the
   * object's only properties.
   */
  val subproject_path = coordinate.subproject_path
  val artifact_name = coordinate.artifact_name
}

/**
 * The default of false is passed on to the Project function, which decides what the flag includes.
 */
fun buildModulesMap(project: Project, includeAllGradleProjects: Boolean = false) = project.buildModulesMap(includeAllGradleProjects)

internal fun handleCheckingSyncState(project: Project, wrappedBlock: () -> Response) = project.handleCheckingSyncState(wrappedBlock)

internal fun findProjectDataForFile(project: Project, file: File) = project.findProjectDataForFile(file)
