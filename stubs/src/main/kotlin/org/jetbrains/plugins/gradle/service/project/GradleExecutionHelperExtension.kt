// Stand-in for the Gradle plug-in's extension point of Gradle runs (org.jetbrains.plugins.gradle.service.project.GradleExecutionHelperExtension):
// each registered extension adjusts the settings of every run before it starts.
package org.jetbrains.plugins.gradle.service.project

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.gradle.service.execution.GradleExecutionContext
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

interface GradleExecutionHelperExtension {
  fun configureSettings(settings: GradleExecutionSettings, context: GradleExecutionContext) {}

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<GradleExecutionHelperExtension> = ExtensionPointName.create("org.jetbrains.plugins.gradle.executionHelperExtension")
  }
}
