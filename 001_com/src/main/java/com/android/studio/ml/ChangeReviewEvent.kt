/*
 * Describes a change review as a sealed set of events, each carrying a sessionId that ties fix and
 * walkthrough events back to their review session, with shared enums for how review started and
 * ended.
 */
package com.android.studio.ml

import kotlin.time.Duration

sealed interface ChangeReviewEvent {
  enum class EntryPoint {
    PENDING_CHANGES,
    COMMIT_HISTORY,
    AGENT_DRAWER,
    AGENT_CHAT_PENDING_CHANGES,
    AGENT_CHAT_COMMIT_HISTORY,
    RESTORED,
  }

  enum class Status {
    COMPLETED,
    FAILED,
    CANCELLED,
  }

  /**
   * No check here keeps counts non-negative or the analysis and summary durations within
   * totalDuration.
   */
  data class Session(
    val sessionId: String,
    val entryPoint: EntryPoint,
    val modelId: String?,
    val status: Status,
    val totalDuration: Duration,
    val analysisDuration: Duration,
    val summaryDuration: Duration,
    val fileCount: Int,
    val chunkCount: Int,
    val generatedSuggestionCount: Int,
    val customInstructionsEnabled: Boolean,
    val agentInfo: GeminiTelemetryEvent.AgentInfo?,
  ) : ChangeReviewEvent

  /**
   * The sessionId is the only field linking this event to its Session.
   */
  data class SuggestedFixes(
    val sessionId: String,
    val selectedSuggestionCount: Int,
    val status: Status,
    val editedPromptCount: Int,
    val totalDuration: Duration,
  ) : ChangeReviewEvent

  data class GuidedWalkthrough(
    val sessionId: String,
    val status: Status,
    val totalDuration: Duration,
    val themesDuration: Duration,
    val themeDetailsDuration: Duration,
    val generatedThemeCount: Int,
  ) : ChangeReviewEvent
}
