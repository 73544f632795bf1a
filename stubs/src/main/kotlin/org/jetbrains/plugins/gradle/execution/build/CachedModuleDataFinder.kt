// Stand-in for the Gradle plug-in's module data lookup (org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder):
// a plain Gradle project of the stand-in model has one test task, "test", over its test source set's folders.
package org.jetbrains.plugins.gradle.execution.build

import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.TestData
import com.intellij.openapi.module.Module
import java.io.File

/** The data Gradle import keeps of one project. */
class GradleModuleData(private val tests: List<TestData>) {
  /**
   * Only the TEST key gives data.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> findAll(key: Key<T>): List<T> = if (key === ProjectKeys.TEST) tests as List<T> else emptyList()
}

object CachedModuleDataFinder {
  @JvmStatic fun getGradleModuleData(module: Module): GradleModuleData? {
    val project = (module as? StandinGradleModule)?.gradleProject?.takeIf { !it.isAndroid } ?: return null
    // Always one task, test, over fixed src/test folders, whatever the build declares.
    return GradleModuleData(listOf(TestData("test", listOf("java", "kotlin", "resources").map { File(project.dir, "src/test/$it").path }.toSet())))
  }
}
