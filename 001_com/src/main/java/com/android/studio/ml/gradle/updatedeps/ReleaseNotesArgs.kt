/*
 * Carries the four string arguments an agent supplies to the release-notes tool, naming a Maven
 * library by group and artifact plus a version range.
 */
package com.android.studio.ml.gradle.updatedeps

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ReleaseNotesArgs")
data class ReleaseNotesArgs(
  @ToolArgument(description = "The group ID of the Maven library.") val group: String,
  @ToolArgument(description = "The artifact ID of the Maven library.") val artifact: String,
  @ToolArgument(description = "The starting version of the library.") val fromVersion: String,
  @ToolArgument(description = "The target version of the library.") val targetVersion: String,
)
