/*
 * Holds the serializable arguments of a tool call that asks for information about a Gradle
 * sub-project. Either field defaults to an empty string when it is left out.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class GradleProjectInfoArgs(
  @param:ToolArgument(description = "Gradle path of the sub-project") val gradle_project_path: String = "",
  @param:ToolArgument(
    description = "Absolute path to the file or folder to get the subproject information for"
  )
  val absolute_path: String = "",
)
