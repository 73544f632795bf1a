/*
 * Serializable argument record for the in-memory Compose preview tool. It carries Kotlin source
 * containing @Preview composables and a file path used to resolve module context. SerialName fixes
 * the serialized type name independently of the class's package.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ShowInMemoryComposePreviewToolArgs")
data class ShowInMemoryComposePreviewToolArgs(
  @ToolArgument(
    description = "A fully formed Kotlin string (including imports) containing @Preview-annotated @Composable functions."
  )
  val code: String,
  @ToolArgument(
    description = "The absolute path to a file in the module where this prototype should be rendered. This provides the necessary project context (dependencies, package name, etc.)."
  )
  val contextFilePath: String,
)
