package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The preview that render_compose_preview and visual_lint_service_tool work on. */
@Serializable
data class ComposePreviewToolArgs(
  @ToolArgument(description = "The absolute path of the Kotlin file that holds the composable.")
  val filePath: String,
  @ToolArgument(description = "The name of the @Preview-annotated composable to render.")
  val composableName: String,
  @ToolArgument(description = "The 0-based index of the preview, when the composable has several previews.")
  val previewIndex: Int = 0,
)
