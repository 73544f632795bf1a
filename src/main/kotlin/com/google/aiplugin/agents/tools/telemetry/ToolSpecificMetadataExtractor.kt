/*
 * Implementations are registered on EP_NAME. canExtract picks the tools an implementation handles
 * by their name, and extractMetadata turns a finished step and its execution data, which may be
 * null, into ToolSpecificMetadata or null.
 */
package com.google.aiplugin.agents.tools.telemetry

import com.google.aiplugin.agents.tools.search.extractSearchResponseData
import com.google.studiobot.agentsdk.tools.ToolExecutionDataSnapshot
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.extensions.ExtensionPointName

/** Reads what a finished call of the tools it knows adds to its usage report. */
interface ToolSpecificMetadataExtractor {
  fun canExtract(toolName: String): Boolean

  fun extractMetadata(toolCallStep: ToolCallStep, executionData: ToolExecutionDataSnapshot?): ToolSpecificMetadata?

  companion object {
    val EP_NAME: ExtensionPointName<ToolSpecificMetadataExtractor> = ExtensionPointName.create("com.android.sml.toolSpecificMetadataExtractor")
  }
}

/** The search tools' answer length and whole-result length. */
class SearchToolMetadataExtractor : ToolSpecificMetadataExtractor {
  /**
   * The names must equal the tools' names exactly; every other tool is declined.
   */
  override fun canExtract(toolName: String) = toolName in setOf("grep", "find_files", "find_declaration", "code_search")

  override fun extractMetadata(toolCallStep: ToolCallStep, executionData: ToolExecutionDataSnapshot?) = toolCallStep.extractSearchResponseData(executionData)
}
