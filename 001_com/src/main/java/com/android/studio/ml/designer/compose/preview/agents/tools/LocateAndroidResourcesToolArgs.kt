/*
 * Holds the arguments that a tool call passes in. Only layoutXmlPath is required. If the other two
 * are left out, resourceTypes becomes an empty list and ignoreDependencies becomes true.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name replaces the fully qualified class name that kotlinx.serialization
 * would otherwise use. Each ToolArgument description is the text that documents that parameter to
 * the caller.
 */
@Serializable
@SerialName("LocateAndroidResourcesToolArgs")
data class LocateAndroidResourcesToolArgs(
  @ToolArgument(
    description = "The complete absolute path of the Layout XML file you are currently analyzing."
  ) val layoutXmlPath: String,
  @ToolArgument(
    description =
      "Optional list of singular ResourceType enum names to request (e.g. ['STYLE', 'COLOR', 'DIMEN', 'ATTR']). The tool returns output JSON keyed by plural resource names (e.g. 'styles', 'colors', 'dimens', 'attrs'). Defaults to ['STYLE', 'COLOR', 'DIMEN', 'ATTR']."
  ) val resourceTypes: List<String> = emptyList(),
  @ToolArgument(
    description =
      "Set to true to ignore external AAR dependencies and compiled caches. Defaults to true to save context window tokens."
  ) val ignoreDependencies: Boolean = true,
)
