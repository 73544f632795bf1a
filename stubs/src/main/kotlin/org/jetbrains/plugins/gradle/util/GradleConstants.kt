// Stand-in for the Gradle plug-in's constants (org.jetbrains.plugins.gradle.util.GradleConstants): Gradle's external system id.
package org.jetbrains.plugins.gradle.util

import com.intellij.openapi.externalSystem.model.ProjectSystemId

object GradleConstants {
  @JvmField val SYSTEM_ID = ProjectSystemId("GRADLE")
}
