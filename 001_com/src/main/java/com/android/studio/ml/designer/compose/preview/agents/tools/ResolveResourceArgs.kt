package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Arguments for resolving resource references.
 */
@Serializable
@SerialName("ResolveResourceArgs")
data class ResolveResourceArgs(
  @ToolArgument(description = "List of references to resolve (e.g. '@color/...' or '?attr/...')") val references: List<String>,
  @ToolArgument(description = "Absolute path of a layout XML context file.") val contextFile: String,
)
