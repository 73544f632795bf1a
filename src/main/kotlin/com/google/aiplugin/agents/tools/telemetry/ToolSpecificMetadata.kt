/*
 * Carries the data a tool call adds to its usage report; because the interface is sealed, its
 * kinds are only those declared here.
 */
package com.google.aiplugin.agents.tools.telemetry

/** What a tool call adds to its usage report. */
sealed interface ToolSpecificMetadata {
  /** How a search pattern was meant. */
  enum class PatternKind {
    LITERAL,
    REGEX,
  }

  /** The length of a search's answer, and of its whole result before it was cut to fit. */
  data class SearchResponseData(val responseLength: Int?, val rawResultLength: Int?) : ToolSpecificMetadata
}
