package com.android.studio.ml.gradle.buildsystem

/**
 * Data structure which captures the Gradle tasks used to build and test a target subproject.
 */
data class TasksData(
  /** Gradle project path. */
  val gradleProjectPath: String,
  /** Gradle task to run to build the subproject. */
  val assembleTask: String?,
  /** Gradle task to run for the variant used for tests. */
  val testTask: String?
) {
  /** The full Gradle assemble task path for the given subproject. */
  fun fullAssembleTaskPath(): String? = fullTaskPath(gradleProjectPath, assembleTask)
  /** The full Gradle test task path for the given subproject. */
  fun fullTestTaskPath(): String? = fullTaskPath(gradleProjectPath, testTask)
}
