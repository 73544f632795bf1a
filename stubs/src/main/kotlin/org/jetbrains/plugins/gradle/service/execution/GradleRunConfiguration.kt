// Stand-in for the Gradle plug-in's run configuration (org.jetbrains.plugins.gradle.service.execution.
// GradleRunConfiguration): the Gradle project folder it runs in and its command line (tasks and options).
package org.jetbrains.plugins.gradle.service.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

class GradleRunConfiguration(override val project: Project, override val name: String, val externalProjectPath: String, val rawCommandLine: String) :
  RunConfiguration
