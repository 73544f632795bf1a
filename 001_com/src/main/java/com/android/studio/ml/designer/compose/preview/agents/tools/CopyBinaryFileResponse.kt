package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires all four fields.
 */
@Serializable
data class CopyBinaryFileResponse(
  val status: String,
  val sourceFilePath: String,
  val targetFilePath: String,
  val bytesCopied: Long,
)
