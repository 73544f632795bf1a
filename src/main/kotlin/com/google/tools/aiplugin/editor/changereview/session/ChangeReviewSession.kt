/*
 * Session-level types for a review: its generation progress, each fix suggestion's state, and the
 * session's metadata and launch result. ReviewGenerationProgress compares by name alone. The
 * class-based phases make a new instance on every use, and name equality still makes those
 * instances equal each other and work as map keys.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.google.studiobot.agentsdk.models.ModelId
import kotlinx.coroutines.Job

/** Where a review's generation stands; [name] is its stored form. */
sealed class ReviewGenerationProgress(val name: String) {
  data object NOT_STARTED : ReviewGenerationProgress("NOT_STARTED")

  class INITIAL_ANALYSIS : ReviewGenerationProgress("INITIAL_ANALYSIS")

  class GENERATING_SUMMARY : ReviewGenerationProgress("GENERATING_SUMMARY")

  class GENERATING_THEMES : ReviewGenerationProgress("GENERATING_THEMES")

  data object COMPLETE : ReviewGenerationProgress("COMPLETE")

  /**
   * The message takes no part in equality and is not kept in the stored name, so fromString gives
   * it back as null.
   */
  class COMPLETE_WITH_ERROR(val message: String? = null) : ReviewGenerationProgress("COMPLETE_WITH_ERROR")

  /** Whether the generation has ended. */
  fun isTerminal(): Boolean = this == COMPLETE || this is COMPLETE_WITH_ERROR

  override fun equals(other: Any?): Boolean = other is ReviewGenerationProgress && other.name == name

  override fun hashCode(): Int = name.hashCode()

  override fun toString(): String = name

  companion object {
    /**
     * Only exact, case-sensitive names are accepted; any other string gives null.
     */
    fun fromString(name: String): ReviewGenerationProgress? =
      when (name) {
        "NOT_STARTED" -> NOT_STARTED
        "INITIAL_ANALYSIS" -> INITIAL_ANALYSIS()
        "GENERATING_SUMMARY" -> GENERATING_SUMMARY()
        "GENERATING_THEMES" -> GENERATING_THEMES()
        "COMPLETE" -> COMPLETE
        "COMPLETE_WITH_ERROR" -> COMPLETE_WITH_ERROR()
        else -> null
      }
  }
}

/** Where a fix suggestion stands: untouched, ticked to be sent, sent to the agent, or failed to send. */
enum class FixState {
  /**
   * The fix controller sends only suggestions in SELECTED.
   */
  DEFAULT,
  SELECTED,
  SENT_TO_AGENT,
  FAILED,
}

/** Who started a review session and in which conversations it runs. */
data class SessionMetadata(
  val sessionId: String,
  val entryPoint: ChangeReviewEvent.EntryPoint,
  val modelId: ModelId?,
  val reviewConversationId: String,
  val sourceConversationId: String?,
)

/** A started review: its conversation and the job that runs it. */
data class LaunchReviewChangesResult(val conversationId: String, val job: Job)

/** Whether the review is writing its themes. */
fun ReviewGenerationProgress.isThemeGenerationPhase(): Boolean = this is ReviewGenerationProgress.GENERATING_THEMES
