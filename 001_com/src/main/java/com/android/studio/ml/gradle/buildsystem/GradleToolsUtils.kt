/*
 * Turns the IDE's Gradle-linked modules into per-project data and answers tool queries against it.
 * buildModulesMap groups modules by linked project path and pairs each holder module with its
 * source-set modules, keyed by a normalized Gradle path. findArtifact and findTasksData resolve a
 * subproject/artifact coordinate against that map and throw GradleToolError carrying a ready-made
 * error Response. findProjectDataForFile works out which project, source set and source type a
 * file belongs to. handleCheckingSyncState prefixes a tool's reply with a warning when sync data
 * may be stale.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.android.tools.idea.gradle.model.impl.IdeCustomSourceDirectoryImpl
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.android.tools.idea.projectsystem.gradle.isLinkedAndroidModule
import com.google.gson.GsonBuilder
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.ThreeState
import java.io.File
import java.nio.file.Path
import org.jetbrains.kotlin.idea.util.getSourceRoots

/**
 * Group modules by their linked project path (root project path), since root and sub relationships
 * are determined by linked project and not by gradle paths.
 *
 * @param includeAllGradleProjects Including even projects without source set modules. Default is
 *   false.
 * @return project data keyed by gradle path
 */
fun Project.buildModulesMap(includeAllGradleProjects: Boolean = false): Map<String, ProjectData> {
  // The map is rebuilt from scratch on every call. Modules without a linked project id are
  // skipped, and each remaining module becomes a ModuleData before grouping.
  return ModuleManager.getInstance(this).modules
    .asSequence()
    .mapNotNull { module ->
      ProgressManager.checkCanceled()
      ExternalSystemModulePropertyManager.getInstance(module).run {
        val gradlePath = linkedProjectId ?: return@mapNotNull null
        val rootProjectPath = rootProjectPath
        val linkedProjectPath = linkedProjectPath
        ModuleData(
          module,
          externalModuleType,
          when {
            // In the root build (root path equals linked path), a project id equal to the project
            // name becomes ":". An id such as "MyApp:main" loses its prefix and becomes ":main".
            // In other builds the id is kept as it is.
            gradlePath == this@buildModulesMap.name ->
              if (rootProjectPath == linkedProjectPath) ":" else gradlePath

            gradlePath.startsWith("${this@buildModulesMap.name}:") ->
              if (rootProjectPath == linkedProjectPath)
                gradlePath.substring(this@buildModulesMap.name.length)
              else gradlePath

            else -> gradlePath
          },
          rootProjectPath,
          linkedProjectPath,
        )
      }
    }
    .groupBy { it.linkedProjectPath }
    .filter { includeAllGradleProjects || it.value.any { it.externalModuleType == "sourceSet" } }
    .values
    .mapNotNull { projectDataList ->
      ProgressManager.checkCanceled()
      // The holder is the one module in a group whose external type is null. A group with no such
      // module, or with more than one, is dropped from the result.
      projectDataList
        .singleOrNull { it.externalModuleType == null }
        ?.let { rootModule ->
          rootModule.gradlePath to
            ProjectData(
              rootModule,
              projectDataList
                .asSequence()
                .filter { it != rootModule }
                .filter { it.externalModuleType == "sourceSet" }
                .map {
                  SourceSetModuleData(
                    module = it.module,
                    gradleProjectPath = rootModule.gradlePath,
                    sourceSetName = sourceSetName(rootModule, it),
                  )
                }
                .toList(),
            )
        }
    }
    .toMap()
}
private fun sourceSetName(holderModule: ModuleData, sourceSetModule: ModuleData): String {
  // The holder path plus one separator is cut from the source-set path. For holder ":" that is 1
  // character, so ":main" gives "main". For holder ":lib" it is 5 characters, so ":lib:test" gives
  // "test".
  val rootModulePathLen = holderModule.gradlePath.let { if (it == ":") 1 else it.length + 1 }
  return sourceSetModule.gradlePath.substring(rootModulePathLen)
}

/**
 * A null task name gives null. The root path ":" is handled separately so the result is ":build",
 * not "::build".
 */
fun fullTaskPath(gradlePath: String, taskName: String?): String? =
  when (taskName) {
    null -> null
    else ->
      when (gradlePath) {
        ":" -> ":$taskName"
        else -> "${gradlePath}:$taskName"
      }
  }

fun errorModuleNotFound(subprojectPath: String): Response =
  Response.error(
    message = "Failed to find module for gradle project $subprojectPath",
    status = ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND,
  )

internal fun errorArtifactNotFoundInProject(
  artifactName: String,
  projectData: ProjectData,
): Response {
  val gradlePath = projectData.rootModule.gradlePath
  // Lists every artifact of the project as JSON, so the caller can see which names would have
  // matched.
  val gson = createGson()
  val artifactsListJson =
    gson.toJson(projectData.sourceSetModules.map { it.toArtifact(gradlePath) })
  return Response.error(
    message =
      "Failed to find artifact '$artifactName' for gradle project $gradlePath. Existing artifacts in this project:\n```\n$artifactsListJson\n```",
    status = ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND,
  )
}

internal fun errorNoModules(): Response =
  Response.error(
    message = "No modules found",
    status = ToolExecutionStatus.GRADLE_ERR_NO_MODULES,
  )

internal fun errorNoBuildFile(subprojectPath: String) =
  Response.error(
    "Failed to find Build File location for $subprojectPath",
    ToolExecutionStatus.ERR_FILE_NOT_FOUND,
  )

internal fun successResponse(content: String): Response = Response.success(content)

/**
 * Pretty printing plus disabled HTML escaping keeps the JSON readable when it is embedded in a
 * message; characters like '<' are not turned into escape sequences.
 */
internal fun createGson() = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

/**
 * Only one warning is returned, checked in this order: sync in progress, then last sync failed,
 * then sync needed. An unknown need-for-sync state gives no warning.
 */
internal fun Project.syncStateWarning(): String? {
  val syncState = GradleSyncState.getInstance(this)
  return when {
    syncState.isSyncInProgress ->
      "Gradle Sync is in progress, provided information might be incomplete or out of date."

    syncState.lastSyncFailed() ->
      "Last Gradle Sync failed, provided information might be incomplete or out of date."

    syncState.isSyncNeeded == ThreeState.YES ->
      "Gradle Sync is needed, provided information might be incomplete or out of date."

    else -> null
  }
}

internal fun Project.handleCheckingSyncState(wrappedBlock: () -> Response): Response {
  // The warning is read before the block runs. Any warning is then prepended to the block's
  // message with a newline; status and other fields keep their values via copy.
  val syncStateWarning = syncStateWarning()
  val toolResponse = wrappedBlock()
  return when {
    syncStateWarning != null ->
      toolResponse.copy(message = "${syncStateWarning}\n${toolResponse.message}")

    else -> toolResponse
  }
}

/**
 * Any failure from findArtifact propagates as a GradleToolError before task data is looked up.
 */
internal fun findTasksData(
  project: Project,
  artifactCoordinate: ArtifactCoordinate,
): TasksData =
  findArtifact(project, artifactCoordinate)
    .second
    .let {
      it.findTasksData()
    }

internal fun findArtifact(
  project: Project,
  artifactCoordinate: ArtifactCoordinate,
): Pair<ProjectData, SourceSetModuleData> {
  // Checks run in order: no modules at all, then unknown subproject path, then unknown artifact
  // name. Each step throws with its own error status.
  val modulesByGradlePath = project.buildModulesMap()
  if (modulesByGradlePath.isEmpty()) {
    throw GradleToolError(errorNoModules())
  }
  val projectData =
    modulesByGradlePath[artifactCoordinate.subproject_path]
      ?: throw GradleToolError(errorModuleNotFound(artifactCoordinate.subproject_path))
  val sourceSetModule =
    projectData.sourceSetModules.find { it.sourceSetName == artifactCoordinate.artifact_name }
      ?: throw GradleToolError(
        errorArtifactNotFoundInProject(artifactCoordinate.artifact_name, projectData)
      )
  return projectData to sourceSetModule
}

/**
 * Lookup runs in phases and returns on the first hit: Android source providers, then plain source
 * roots, then an exact build-file match. Failing those, the project whose linked path is the
 * deepest ancestor of the file wins. The map includes projects without source-set modules.
 */
internal fun Project.findProjectDataForFile(file: File): ProjectDataFromFileLookupResult? {
  val allModules = buildModulesMap(true)
  val checkedProjects = mutableSetOf<String>()

  /** For android projects, check the source folders based on the module data */
  allModules.forEach { (gradlePath, projectData) ->
    if (gradlePath !in checkedProjects) {
      val module = projectData.rootModule.module
      // Android holder projects are marked as checked before their model is read. So a project
      // with no GradleAndroidModel is also skipped by the source-root phase below.
      if (module.isLinkedAndroidModule() && module.isHolderModule) {
        checkedProjects += gradlePath
        val gradleModel = GradleAndroidModel.get(module) ?: return@forEach
        projectData.sourceSetModules.forEach { sourceSetModuleData ->
          val sourceType = sourceSetModuleData.retrieveSourceProviders(gradleModel).checkForFile(file)
          if (sourceType != null) {
            return ProjectDataFromFileLookupResult(projectData, sourceSetModuleData, sourceType)
          }
        }
      }
    }
  }

  /**
   * For non android projects, check the source folders based on the sourceRoots, just pick the
   * sourceRoot's directory name as source type
   */
  allModules.forEach { (gradlePath, projectData) ->
    if (gradlePath !in checkedProjects) {
      // Projects marked here are not revisited in this phase, even if the Gradle path repeats.
      checkedProjects += gradlePath
      projectData.sourceSetModules.forEach { sourceSetModuleData ->
        sourceSetModuleData.module
          .getSourceRoots()
          .map { it.toNioPath() }
          .firstOrNull { it.containsFile(file) }
          ?.let { match ->
            val sourceType = match.last().toString()
            return ProjectDataFromFileLookupResult(projectData, sourceSetModuleData, sourceType)
          }
      }
    }
  }

  /** Last try with build file */
  allModules.values.forEach { projectData ->
    if (FileUtil.filesEqual(file, File(projectData.buildFileLocation ?: return@forEach))) {
      // A build-file match carries no source set; projects without a known build file location are
      // skipped.
      return ProjectDataFromFileLookupResult(projectData, null, "Gradle build file")
    }
  }

  /** Last resort: the project whose linked path is the deepest ancestor of the file */
  allModules
    .asSequence()
    .mapNotNull { (_, projectData) ->
      projectData.rootModule.linkedProjectPath?.let { it to projectData }
    }
    .filter { (linkedProjectPath, _) ->
      FileUtil.isAncestor(linkedProjectPath, file.absolutePath, false)
    }
    .maxByOrNull { (linkedProjectPath, _) -> linkedProjectPath.length }
    ?.let { (_, projectData) ->
      return ProjectDataFromFileLookupResult(projectData, null, null)
    }

  /** Nothing was found */
  return null
}

/**
 * Returns the first non-null source type among the providers, and null for a null or empty list.
 */
internal fun List<IdeSourceProvider>?.checkForFile(file: File) =
  this?.firstNotNullOfOrNull { it.containsFile(file) }

/**
 * Branches are tried in order, so the manifest wins over directories. AIDL directories are
 * reported as "java". Custom source directories are the fallback and report their own source type
 * name.
 */
internal fun IdeSourceProvider.containsFile(file: File): String? =
  when {
    FileUtil.filesEqual(manifestFile, file) -> "manifest"
    javaDirectories.containsFile(file) -> "java"
    kotlinDirectories.containsFile(file) -> "kotlin"
    resourcesDirectories.containsFile(file) -> "java resources"
    resDirectories.containsFile(file) -> "android resources"
    assetsDirectories.containsFile(file) -> "assets"
    aidlDirectories.containsFile(file) -> "java"
    else ->
      (customSourceDirectories as List<IdeCustomSourceDirectoryImpl>)
        .firstOrNull { (it.directory as File).containsFile(file) }
        ?.sourceTypeName
  }

/**
 * A plain prefix test on absolute path strings, with no further normalization. The directory
 * itself also counts as containing itself.
 */
internal fun File.containsFile(file: File) = file.absolutePath.startsWith(absolutePath)

/**
 * Same prefix test as the File version, using the absolute form of this path as the prefix.
 */
internal fun Path.containsFile(file: File) =
  file.absolutePath.startsWith(this.toAbsolutePath().toString())

/**
 * True when any directory in the collection is a prefix of the file's path; an empty collection
 * gives false.
 */
internal fun Collection<File>.containsFile(file: File) = any { it.containsFile(file) }
