/*
 * Serializable result of a binary file copy: status, both paths and size in bytes.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

@Serializable
data class CopyBinaryFileResponse(
  val status: String,
  val sourceFile: String,
  val targetFile: String,
  val fileSizeBytes: Long,
)
