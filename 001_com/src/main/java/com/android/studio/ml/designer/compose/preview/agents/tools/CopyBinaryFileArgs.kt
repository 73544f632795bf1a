/*
 * Holds the arguments for a tool that copies a binary file between two absolute paths, each
 * described by ToolArgument.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name CopyBinaryFileArgs; overwrite can be left out of the input and then is
 * false.
 */
@Serializable
@SerialName("CopyBinaryFileArgs")
data class CopyBinaryFileArgs(
  @ToolArgument(
    description =
      "Absolute path of the source binary file to copy (e.g. golden PNG asset)."
  )
  val sourceFilePath: String,
  @ToolArgument(
    description =
      "Absolute path of the target destination binary file."
  )
  val targetFilePath: String,
  @ToolArgument(
    description =
      "Set to true to overwrite target file if it already exists. Defaults to false."
  )
  val overwrite: Boolean = false,
)
