// Stand-in for the Gradle plug-in's execution context (org.jetbrains.plugins.gradle.service.execution.GradleExecutionContext):
// the project and folder of a Gradle run.
package org.jetbrains.plugins.gradle.service.execution

import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Keeps only the project and the path, unlike the plug-in's fuller context.
 */
class GradleExecutionContext(val project: Project, val projectPath: Path)
