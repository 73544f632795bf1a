@file:JvmName("GradleProjectStructureContextProviderKt")

package com.android.studio.ml.gradle.prompts

/** Maximum number of Gradle modules that we will process individually in a Gradle project. */
const val MAX_MODULES_TO_PROCESS = 200

/**
 * Maximum number of Gradle modules to include in prompts. If more modules exist than that, only the
 * top level ones will be returned.
 */
const val MAX_MODULE_LIMIT = 20

/**
 * This text is sent only when the experimental build prompt flag is on. trimIndent drops the
 * common indentation and the blank first and last lines. The appended newline makes any following
 * text start on a new line.
 */
val EXPERIMENTAL_BUILD_INSTRUCTIONS =
  """
## Verify changes with Gradle
When making code, resources, or build logic changes, you MUST validate your changes:
 * Start by building and testing the local Gradle sub-projects where you made the changes
   * Use gradle test filtering (`--tests testNamePattern`) when focusing on a subset of tests and running them multiple times
   * Run local unit tests first since they are fast and do not need a device. Run instrumented tests when a device
     or emulator is available, especially for UI- or device-specific changes
   * If build, compilation or tests fails, go back to your changes and make corrections
 * Once local testing passes, you should build the full application to make sure it compiles
   * Query the build to find all consumers of the current gradle sub-projects to know what
     to build.
   * Running tests on all consumers can be time consuming so ask the users whether they
     want to do this.
"""
    .trimIndent() + "\n"
