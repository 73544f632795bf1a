package com.android.studio.ml.gradle.buildsystem

import org.jetbrains.plugins.gradle.service.execution.GradleExecutionContext
import org.jetbrains.plugins.gradle.service.project.GradleExecutionHelperExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

@Suppress("UnstableApiUsage")
class StudioBotGradleExecutionHelperExtension : GradleExecutionHelperExtension {
  override fun configureSettings(
    settings: GradleExecutionSettings,
    context: GradleExecutionContext
  ) {
    // Check if the AGENTIC_BUILD_REQUEST flag is set to true
    val isAgenticBuild = settings.getUserData(GradleTaskExecutorImpl.AGENTIC_BUILD_REQUEST) == true
    // Only agentic requests get the extra environment variable and -P property; every other build
    // keeps its settings unchanged.
    if (isAgenticBuild) {
      // If it's an agentic build, add the necessary environment variables and command-line
      // arguments.
      settings.withEnvironmentVariables(mapOf("ANDROID_STUDIO_AGENT" to "1"))
      settings.withArgument("-Pandroid.studio.agent=true")
    }
  }
}
