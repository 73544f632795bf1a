/*
 * Holds the arguments for an image comparison tool: two required image paths and an optional path
 * for saving a diff image.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name, so renaming the class keeps it stable; diffOutputPath
 * has a default, so decoded input may omit it.
 */
@Serializable
@SerialName("CompareImagesToolArgs")
internal data class CompareImagesToolArgs(
  @ToolArgument(description = "The absolute path to the first image (e.g., golden screenshot or before.png)")
  val image1Path: String,

  @ToolArgument(description = "The absolute path to the second image (e.g., Compose screenshot or after.png)")
  val image2Path: String,

  @ToolArgument(description = "The optional absolute path where the visual diff image should be saved. Leave empty if not needed.")
  val diffOutputPath: String = ""
)
