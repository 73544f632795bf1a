/*
 * Holds the types a completion backend takes and returns, and the metric events around one
 * completion. There are three events: the backend's answer with its counts, the display of its
 * suggestions with each one's show time and the accepted index, and later looks at an accepted
 * suggestion's edited text. Listeners receive these through methods that do nothing by default, so
 * each listener overrides only what it needs. The last type lists where a reported code change
 * came from.
 */
package com.android.studio.ml

import com.google.studiobot.datamodel.data.MimeType
import kotlin.time.Duration
import kotlin.time.Instant

/** What a code completion request sends: the text around the caret, the file and the files related to it. */
data class SmlCodeCompletionRequest(
  val prefix: String,
  val suffix: String,
  val filePath: String,
  val mimeType: MimeType?,
  /** Whether the caret is on an empty line, where a completion may span several lines. */
  val isOnBlankLine: Boolean,
  val relatedFiles: List<RelatedFile> = emptyList(),
) {
  /** Why a related file goes with the request. */
  enum class RelatedFileReason { CurrentlyOpen, RecentlyOpened, RecentlyEdited, Colocated, RelatedFile }

  /**
   * Carries a related file's whole text with its path, so each added file makes the request
   * larger.
   */
  data class RelatedFile(val path: String, val content: String, val reason: RelatedFileReason)
}

/** A completion backend's answer; [metaData] is the backend's own response message. */
data class SmlCodeCompletionResponse(val metaData: Any?)

/** What happened to code completions, for metrics. */
sealed interface SmlCodeCompletionEvent {
  /** The backend answered with [suggestionCount] suggestions, [suggestionWithCitationCount] of them citing sources. */
  data class CompletionResponseSuccess(
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType,
    val suggestionCount: Int,
    val suggestionWithCitationCount: Int,
  ) : SmlCodeCompletionEvent

  /** A response's suggestions were shown, [latencyToDisplay] after the request, until [hideTime]; the one accepted, if any. */
  data class CompletionDisplayed(
    val completionResponse: SmlCodeCompletionResponse,
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType,
    val latencyToDisplay: Duration,
    val suggestionsShownDetails: List<SuggestionShownDetails>,
    val acceptedSuggestionIndex: Int?,
    val hideTime: Instant,
  ) : SmlCodeCompletionEvent

  /** How long the suggestion at [suggestionIndex] of the response showed. */
  data class SuggestionShownDetails(val suggestionIndex: Int, val suggestion: String, val startShowTime: Instant, val shownDuration: Duration)

  /** An accepted suggestion as the user's edits left it at [eventTime]. */
  data class CompletionRevisionInfo(
    val completionResponse: SmlCodeCompletionResponse,
    val suggestionIndex: Int,
    val updatedText: String,
    val revisionInfoTrigger: RevisionTrigger,
    val eventTime: Instant,
  ) : SmlCodeCompletionEvent {
    /** When an accepted suggestion is looked at again. */
    enum class RevisionTrigger {
      /**
       * Fires the first time the caret leaves the accepted text.
       */
      CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME,
      /**
       * These revisit the accepted text at fixed times after acceptance: 10 seconds, then 1, 5 and
       * 10 minutes.
       */
      TIME_10S_AFTER_ACCEPTANCE,
      TIME_1M_AFTER_ACCEPTANCE,
      TIME_5M_AFTER_ACCEPTANCE,
      TIME_10M_AFTER_ACCEPTANCE,
    }
  }
}

/** Listens to code completion events; each method does nothing unless overridden. */
interface SmlCodeCompletionEventListenerAdapter {
  /** Whether the listener wants events at all. */
  val isEnabled: Boolean
    get() = true

  /**
   * Receives the counts of an answer, not the suggestion texts.
   */
  fun onCompletionResponseSuccess(event: SmlCodeCompletionEvent.CompletionResponseSuccess) {}

  /**
   * Receives one display, with acceptedSuggestionIndex null when nothing was taken.
   */
  fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {}

  /**
   * Receives the accepted text as the user left it at one revision trigger.
   */
  fun onCompletionRevisionInfo(event: SmlCodeCompletionEvent.CompletionRevisionInfo) {}
}

/** Code changes reported to the backend. */
class SmlCodeReportEvent {
  /** Where a code change came from. */
  enum class Source { UNKNOWN, TYPING, USER_PASTE, AI_CODE_COMPLETION, AI_CODE_GENERATION, IDE_ACTION, PASTE_FROM_CHAT }
}
