package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.projectsystem.gradle.getGradleProjectPath
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import java.nio.file.Path

object GradlePathFinder {
  /**
   * Suggests where to run gradle: the build root of the first module that has a Gradle project
   * path, falling back to the project's base path, as there is no context to determine what
   * file(s) the agent is working with and where to run gradle from.
   * This function purely suggests a target to work with.
   */
  fun suggestGradlePathForAgent(project: Project): Path {
    // Modules are tried in ModuleManager order and the first non-null build root wins; with none
    // found and no basePath, this throws IllegalStateException.
    val projectLocation =
      ModuleManager.getInstance(project).modules.firstNotNullOfOrNull {
        it.getGradleProjectPath()?.buildRoot
      }
      ?: project.basePath
      ?: error("Unable to find a root project path for executing tasks")
    return Path.of(projectLocation)
  }
}
