/*
 * Declares the arguments of the Material symbol search tool, and the check that chooses between an
 * MCP icon search and the built-in one. That check returns false for every project, so callers
 * always take the built-in path.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.ToolArgument
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable

/**
 * A missing format falls back to "kotlin" on deserialization, because kotlinx.serialization uses
 * property defaults for absent fields; keywords has no default and must be given.
 */
@Serializable
data class MaterialSymbolsSearchArgs(
  @ToolArgument(description = "All keywords, synonyms and candidate icon names for the icon wanted, searched at once.")
  val keywords: List<String>,
  @ToolArgument(description = "The icon's code format: \"kotlin\" (ImageVector) or \"xml\" (VectorDrawable).")
  val format: String = "kotlin",
)

/**
 * Whether the UX AI toolkit's MCP server, whose `search_icons` tool searches icons, serves the agents of [project]:
 * the plug-in connects its agents to no MCP server, so the built-in symbol search is used.
 */
internal fun isUxAiToolkitMcpEnabled(project: Project): Boolean = false
