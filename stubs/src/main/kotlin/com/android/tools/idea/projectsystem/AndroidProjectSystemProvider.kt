// Stand-in for the Android IDE's project systems (com.android.tools.idea.projectsystem): the providers on
// the host's extension point say which build system a project has; the stand-in host registers the
// Gradle one, applicable to a project with a settings.gradle(.kts).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.io.File

interface AndroidProjectSystem

interface AndroidProjectSystemProvider {
  val id: String

  fun isApplicable(project: Project): Boolean

  fun projectSystemFactory(project: Project): AndroidProjectSystem
}

@JvmField val EP_NAME: ExtensionPointName<AndroidProjectSystemProvider> = ExtensionPointName.create("com.android.project.projectsystem")

/** The project system of the first applicable provider, else the plain folder project's. */
fun Project.getProjectSystem(): AndroidProjectSystem =
  EP_NAME.extensionList.find { it.isApplicable(this) }?.projectSystemFactory(this) ?: DefaultProjectSystem

object DefaultProjectSystem : AndroidProjectSystem

class GradleProjectSystem : AndroidProjectSystem

class GradleProjectSystemProvider : AndroidProjectSystemProvider {
  override val id: String = "com.android.tools.idea.GradleProjectSystem"

  override fun isApplicable(project: Project): Boolean =
    project.basePath?.let { base -> listOf("settings.gradle", "settings.gradle.kts").any { File(base, it).isFile } } == true

  override fun projectSystemFactory(project: Project): AndroidProjectSystem = GradleProjectSystem()
}
