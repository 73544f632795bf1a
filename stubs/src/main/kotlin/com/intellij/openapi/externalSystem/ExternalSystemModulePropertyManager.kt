// Stand-in for the platform's external-system link of a module (com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager):
// the Gradle ids and paths of a module of the stand-in Gradle model, as Gradle import names them.
package com.intellij.openapi.externalSystem

import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.openapi.module.Module

class ExternalSystemModulePropertyManager private constructor(private val module: StandinGradleModule?) {
  /** "Name" for the root project ("Name:main" for its source sets), ":app" for a project and ":app:main" for a source set. */
  val linkedProjectId: String?
    get() = module?.let { m -> listOfNotNull(m.gradleProject.path.takeIf { it != ":" } ?: m.project.name, m.sourceSet).joinToString(":") }
  val rootProjectPath: String? get() = module?.build?.root?.path
  /** The folder of the module's Gradle project. */
  val linkedProjectPath: String? get() = module?.gradleProject?.dir?.path
  /** All modules of the model are Gradle's. */
  val externalSystemId: String? get() = module?.let { "GRADLE" }
  /** "sourceSet" for a source set module, null for a project's holder module. */
  val externalModuleType: String? get() = module?.sourceSet?.let { "sourceSet" }

  companion object {
    @JvmStatic fun getInstance(module: Module): ExternalSystemModulePropertyManager = ExternalSystemModulePropertyManager(module as? StandinGradleModule)
  }
}
