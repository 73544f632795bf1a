package com.android.studio.ml.bot.reporting

import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadata
import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadataExtractor
import com.google.studiobot.agentsdk.tools.ToolExecutionDataSnapshot
import com.google.studiobot.agentsdk.trajectory.ToolCallStep

/**
 * Gets [ToolSpecificMetadataExtractor]s registered as IntelliJ extensions.
 */
object ToolSpecificMetadataExtractors {
  /**
   * Finds the single registered extractor that supports [toolCallStep]'s tool, and returns the
   * extractor's [ToolSpecificMetadata], or null if no extractor or more than one extractor
   * supports the [toolCallStep].
   *
   * @param toolCallStep The tool call step to extract metadata from.
   * @param executionData Optional execution data snapshot to provide context.
   * @return Extracted [ToolSpecificMetadata], or null if it cannot be extracted.
   */
  fun extractMetadata(
    toolCallStep: ToolCallStep,
    executionData: ToolExecutionDataSnapshot? = null,
  ): ToolSpecificMetadata? {
    // singleOrNull yields null both when no extractor matches and when two or more do, so an
    // ambiguous registration silently produces no metadata rather than picking one.
    val extractor =
      ToolSpecificMetadataExtractor.EP_NAME.extensionList.singleOrNull {
        // Matching uses only the tool name; executionData plays no part in choosing the extractor.
        it.canExtract(toolCallStep.toolName)
      }

    // A null executionData is passed through unchanged, so extractors must accept it.
    return extractor?.extractMetadata(toolCallStep, executionData)
  }
}
