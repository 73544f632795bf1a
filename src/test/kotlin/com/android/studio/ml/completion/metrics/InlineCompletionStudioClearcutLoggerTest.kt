/*
 * Registers a recording MetricsReporter, feeds InlineCompletionStudioClearcutLoggerImpl a series
 * of responses and displays, disposes the logger, and then reads the CompletionAggregateEvents it
 * reported, one per model id. The checks cover how responses are counted by citations, shows and
 * acceptances, how long a display lasted when it was not accepted, and latencies.
 */
package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.IdeaLogMetricsReporter
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionResponse
import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class InlineCompletionStudioClearcutLoggerTest {
  @Test
  fun `responses count by their cited suggestions and shows by acceptance, one event per model, trigger and file type`() = ModelTestHost().use {
    val received = mutableListOf<CompletionEvent>()
    // Delegates everything else to IdeaLogMetricsReporter and only captures completion events.
    val recording = object : MetricsReporter by IdeaLogMetricsReporter {
      override fun logCompletionEvent(event: CompletionEvent) {
        received += event
      }
    }
    // Disposing this in finally unregisters the recording extension.
    val registration = Disposer.newDisposable()
    ApplicationManager.getApplication().extensionArea.getExtensionPoint(MetricsReporter.EP_NAME).registerExtension(recording, registration)
    // The logger's scope is cancelled in finally, whether or not the calls succeed.
    val scope = CoroutineScope(Job())
    val logger = InlineCompletionStudioClearcutLoggerImpl(scope)
    val kotlin = MimeType.parse("text/x-kotlin")
    val automatic = CompletionEvent.Trigger.AUTOMATIC
    // count is the number of suggestions and cited the number of them with citations.
    fun response(count: Int, cited: Int, model: String = "m") =
      logger.onCompletionResponseSuccess(SmlCodeCompletionEvent.CompletionResponseSuccess(model, automatic, kotlin, count, cited))
    // Each display shows two suggestions for 200 ms and 300 ms, with 50 ms latency; accepted is
    // the chosen index, or null.
    fun shown(accepted: Int?) =
      logger.onCompletionDisplayed(
        SmlCodeCompletionEvent.CompletionDisplayed(
          SmlCodeCompletionResponse(null), "m", automatic, kotlin, 50.milliseconds,
          listOf(
            SmlCodeCompletionEvent.SuggestionShownDetails(0, "a", Instant.fromEpochMilliseconds(0), 200.milliseconds),
            SmlCodeCompletionEvent.SuggestionShownDetails(1, "b", Instant.fromEpochMilliseconds(200), 300.milliseconds),
          ),
          accepted, Instant.fromEpochMilliseconds(500),
        )
      )
    try {
      // The three responses have none, all and some of their suggestions cited.
      response(3, 0)
      response(3, 3)
      response(3, 1)
      // No suggestions count as none cited.
      response(0, 0)
      // A second model gets its own aggregate event.
      response(2, 2, model = "other")
      shown(accepted = null)
      shown(accepted = 0)
      // Events are read only after dispose, when the test expects the aggregates to have been
      // reported.
      logger.dispose()
    } finally {
      scope.cancel()
      Disposer.dispose(registration)
    }
    // One aggregate per model id.
    val events = received.filterIsInstance<CompletionEvent.CompletionAggregateEvent>().associateBy { it.modelId }
    val m = events.getValue("m")
    // m had four responses: 3/3 is all cited, 3/1 is some, and 3/0 and 0/0 are none. It had two
    // shows, one of them accepted.
    assertEquals(
      listOf(4, 1, 1, 2, 2, 1),
      listOf(m.completionResponses, m.completionResponsesWithAllCitations, m.completionResponsesWithSomeCitations,
             m.completionResponsesWithNoCitations, m.completionsShown, m.completionsAccepted),
    )
    // Only the display that was not accepted records how long it showed: both suggestions' times together.
    val notAccepted = m.durationWhenCompletionNotAccepted.intervalHistogram
    // 200 ms plus 300 ms gives the single recorded value of 500.
    assertEquals(1L to true, notAccepted.totalCount to notAccepted.valuesAreEquivalent(notAccepted.maxValue, 500))
    // Two latency values for m, matching its two displays.
    assertEquals(2L, m.latencies.intervalHistogram.totalCount)
    // The other model's one response had all its suggestions cited.
    assertEquals(1 to 1, events.getValue("other").let { it.completionResponses to it.completionResponsesWithAllCitations })
  }
}
