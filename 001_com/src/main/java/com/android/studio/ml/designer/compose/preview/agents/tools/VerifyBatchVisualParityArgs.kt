/*
 * Carries three absolute paths as one serializable tool argument: the baseline screenshot
 * directory, the new Compose screenshot directory and the Markdown report file.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName pins the serialized type name, so renaming or moving the class leaves the serialized
 * form unchanged.
 */
@Serializable
@SerialName("VerifyBatchVisualParityArgs")
data class VerifyBatchVisualParityArgs(

  @ToolArgument(
    description = "The absolute path of the parent directory containing the baseline XML screenshots (before)."
  )
  val beforeDirectoryPath: String,

  @ToolArgument(
    description = "The absolute path of the parent directory containing the new Jetpack Compose screenshots (after)."
  )
  val afterDirectoryPath: String,

  @ToolArgument(
    description = "The absolute path of the Markdown file to write the verified visual audit report to."
  )
  val reportOutputPath: String
)
