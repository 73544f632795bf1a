// Stand-in for the Gradle plug-in's project settings (org.jetbrains.plugins.gradle.settings.GradleSettings):
// the Gradle user home chosen for the project, read from GRADLE_USER_HOME as the IDE would default it.
package org.jetbrains.plugins.gradle.settings

import com.intellij.openapi.project.Project

class GradleSettings private constructor() {
  val serviceDirectoryPath: String?
    get() = System.getenv("GRADLE_USER_HOME")

  companion object {
    // Gives a new instance on each call, whereas the plug-in returns the project's one service.
    @JvmStatic fun getInstance(project: Project): GradleSettings = GradleSettings()
  }
}
