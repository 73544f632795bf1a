package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An empty directory means omitted; blank values are left out of serialized arguments.
 */
@Serializable
@SerialName("CheckTodosAndFixmesArgs")
data class CheckTodosAndFixmesArgs(
  @ToolArgument(
    description =
      "Optional path of a directory to search within. If omitted, it defaults to the project root.",
  )
  val directory: String = "",
)
