// Stand-in for the Android IDE's Gradle module helpers (com.android.tools.idea.projectsystem.gradle): what a
// module of the stand-in Gradle model is, and the Gradle path of its project.
package com.android.tools.idea.projectsystem.gradle

import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.openapi.module.Module

fun Module.isLinkedAndroidModule(): Boolean = (this as? StandinGradleModule)?.gradleProject?.isAndroid == true

val Module.isHolderModule: Boolean get() = (this as? StandinGradleModule)?.sourceSet == null

/** The stand-in model has no test suites. */
val Module.isTestSuiteModule: Boolean get() = false

fun Module.getHolderModule(): Module =
  (this as? StandinGradleModule)?.let { m -> m.build.modules.find { it.gradleProject === m.gradleProject && it.sourceSet == null } } ?: this

/** A Gradle project path within the build rooted at [buildRoot]. */
data class GradleProjectPath(val buildRoot: String, val path: String)

fun Module.getGradleProjectPath(): GradleProjectPath? =
  (this as? StandinGradleModule)?.let { GradleProjectPath(it.build.root.path, it.gradleProject.path) }
