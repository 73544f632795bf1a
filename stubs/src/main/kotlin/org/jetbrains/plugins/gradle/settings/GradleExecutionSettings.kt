// Stand-in for the Gradle plug-in's execution settings (org.jetbrains.plugins.gradle.settings.GradleExecutionSettings):
// the environment variables and arguments a Gradle run gets, and user data that marks the run.
package org.jetbrains.plugins.gradle.settings

import com.intellij.openapi.util.UserDataHolderBase

class GradleExecutionSettings : UserDataHolderBase() {
  val env = mutableMapOf<String, String>()
  val arguments = mutableListOf<String>()

  fun withEnvironmentVariables(variables: Map<String, String>): GradleExecutionSettings = apply { env += variables }

  fun withArgument(argument: String): GradleExecutionSettings = apply { arguments += argument }
}
