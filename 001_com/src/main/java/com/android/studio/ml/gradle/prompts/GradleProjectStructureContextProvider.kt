/*
 * Builds a plain-text description of a Gradle project's structure for a prompt context, and
 * returns null when no module is tied to the Gradle external system. getProjectStructureContext
 * always opens with the project name and root folder from buildStructure. For projects of up to
 * MAX_MODULES_TO_PROCESS modules, it then adds a JSON array of sub-projects built by
 * getProdArtifactInfo. That function uses TopLevelArtifactChecker to mark each sub-project's main
 * source set as top-level or not. The experimental build instructions are attached only while
 * their flag is on.
 */
package com.android.studio.ml.gradle.prompts

import com.android.studio.ml.gradle.buildsystem.ProjectData
import com.android.studio.ml.gradle.buildsystem.TopLevelArtifactChecker
import com.android.studio.ml.gradle.buildsystem.buildModulesMap
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.studiobot.agentsdk.prompt.ProjectStructureContext
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.project.modules
import com.intellij.project.stateStore
import kotlin.io.path.invariantSeparatorsPathString
import org.jetbrains.plugins.gradle.util.GradleConstants

/** A Gradle implementation of [ProjectStructureContextProvider]. */
class GradleProjectStructureContextProvider : ProjectStructureContextProvider {
  override fun getProjectStructureContext(project: Project): ProjectStructureContext? {
    val gradleExternalSystemId = GradleConstants.SYSTEM_ID.id
    val isGradleProject =
      project.modules.any { module ->
        ExternalSystemModulePropertyManager.getInstance(module).externalSystemId ==
          gradleExternalSystemId
      }

    if (!isGradleProject) return null

    val instructions =
      if (StudioFlags.STUDIOBOT_AGENT_EXPERIMENTAL_BUILD_PROMPT.get()) {
        EXPERIMENTAL_BUILD_INSTRUCTIONS
      } else {
        null
      }

    val moduleManager = ModuleManager.getInstance(project)
    // Past this module count, the per-module work is skipped, so the context holds only the
    // project name and root folder.
    if (moduleManager.modules.size > MAX_MODULES_TO_PROCESS) {
      return ProjectStructureContext(buildStructure(project), instructions)
    }
    val modules = project.buildModulesMap()

    val structure =
      buildStructure(project) {
        val modulesByGradlePath = modules.keys
        // With 25 sub-projects, 25 > 20 makes this true, so only top-level ones are listed and at
        // most 20 of them are printed.
        val truncateList = modulesByGradlePath.size > MAX_MODULE_LIMIT
        val projectInfoList = getProdArtifactInfo(project, modules, truncateList)
        if (modulesByGradlePath.size == 1) {
          append("It has a single sub-project. Here is its information as a JSON array:\n")
        } else {
          append("It has ${modulesByGradlePath.size} sub-projects. ")
          if (!truncateList) {
            append("These are all of them as a JSON array:\n")
          } else if (projectInfoList.size <= MAX_MODULE_LIMIT) {
            append("These are all its top-level sub-projects as a JSON array:\n")
          } else {
            append("These are its first $MAX_MODULE_LIMIT top-level sub-projects as a JSON array:\n")
          }
        }
        append("```\n")
        // The first entries in map order are taken before sorting. Every entry starts with the
        // same prefix, so the sort orders the kept entries by sub-project path.
        append(
          projectInfoList
            .take(MAX_MODULE_LIMIT)
            .sorted()
            .joinToString(",\n", prefix = "[", postfix = "]")
        )
        append("\n```\n")
        append("All subprojects have \"main\" artifact containing production source code.\n")
        append(
          "Corresponding test artifacts can be discovered using get_test_artifacts_for_sub_project.\n"
        )
        append('\n')
      }
    return ProjectStructureContext(structure, instructions)
  }

  fun getProdArtifactInfo(
    project: Project,
    modulesByGradlePath: Map<String, ProjectData>,
    onlyTopLevel: Boolean
  ): List<String> {
    val moduleManager = ModuleManager.getInstance(project)
    val topLevelArtifactChecker = TopLevelArtifactChecker(moduleManager)
    val matchingArtifacts = mutableListOf<String>()

    for (projectData in modulesByGradlePath.values) {
      val gradlePath = projectData.rootModule.gradlePath

      // Find the production ("main") source set module
      val prodModule =
        projectData.sourceSetModules.singleOrNull { sourceSet ->
          sourceSet.sourceSetName == "main"
        } ?: continue

      val androidModel = GradleAndroidModel.get(projectData.rootModule.module)
      // A type name such as "PROJECT_TYPE_APP" becomes "ANDROID_APP". A name without that prefix
      // is kept whole after "ANDROID_".
      val projectType =
        androidModel
          ?.androidProject
          ?.projectType
          ?.name
          ?.let { "ANDROID_${it.substringAfter("PROJECT_TYPE_")}" } ?: "NON_ANDROID"

      // The flag is computed even when onlyTopLevel is false, so every entry reports it.
      val isTopLevelSubproject = topLevelArtifactChecker.isTopLevel(projectData, prodModule)
      if (onlyTopLevel && !isTopLevelSubproject) continue

      val resultLine =
        "{\"subproject_path\": \"$gradlePath\", \"subproject_type\": \"$projectType\", " +
          "\"is_top_level_subproject\": \"$isTopLevelSubproject\"}"
      matchingArtifacts += resultLine
    }
    return matchingArtifacts
  }

  private fun buildStructure(
    project: Project,
    action: StringBuilder.() -> Unit = {},
  ): String {
    val projectStructure = buildString {
      append("\nThe current project's name is ${project.name}\n")
      val projectDir =
        try {
          // On any exception this falls back to guessProjectDir. If that yields null, the root
          // folder line is left out.
          project.stateStore.projectBasePath.invariantSeparatorsPathString
        } catch (e: Exception) {
          ProjectUtil.guessProjectDir(project)
        }
      projectDir?.let { append("Its root folder is ${projectDir}.\n") }

      // The caller's lines always follow the name and folder lines.
      this.action()
    }
    return projectStructure
  }
}
