/*
 * Aggregates inline completion telemetry in memory and reports it in batches through
 * MetricsReporter. Response and display events are counted into a map keyed by model id, trigger
 * and MIME type, always under a lock on that map. A coroutine started at construction, and dispose
 * once more, turns each entry into a CompletionAggregateEvent, empties the map, and logs the
 * events after leaving the lock. Each report therefore covers only the events since the previous
 * send.
 */
package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlCodeCompletionEvent
import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.Disposable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.HdrHistogram.SingleWriterRecorder

/**
 * An implementation of InlineCompletionStudioClearcutLogger that aggregates metrics and sends
 * aggregated data through MetricsReporter.
 */
class InlineCompletionStudioClearcutLoggerImpl(coroutineScope: CoroutineScope) :
  InlineCompletionStudioClearcutLogger, Disposable {

  /**
   * Guarded by synchronizing on this map itself. Each key owns one mutable ClearcutEventData that
   * is created on first use and dropped on every send.
   */
  private val clearcutTelemetryEventData = mutableMapOf<ClearcutEventKey, ClearcutEventData>()

  init {
    // Periodic metrics sending.
    coroutineScope.launch {
      while (true) {
        // The delay comes before the send, so the first batch goes out ten minutes after
        // construction. The loop stops only when the delay is cancelled along with the scope.
        delay(10.minutes)
        sendTelemetry()
      }
    }
  }

  override fun dispose() {
    // Send remaining metrics on dispose.
    sendTelemetry()
  }

  override fun onCompletionResponseSuccess(event: SmlCodeCompletionEvent.CompletionResponseSuccess) {
    synchronized(clearcutTelemetryEventData) {
      // Events sharing model id, trigger and MIME type fold into the same entry, because
      // ClearcutEventKey is a data class with value equality.
      val eventData = clearcutTelemetryEventData.getOrPut(ClearcutEventKey(event)) {
        ClearcutEventData()
      }
      eventData.completionResponses++
      eventData.suggestionsPerResponse.recordValue(event.suggestionCount.toLong())
      val suggestionsWithCitations = event.suggestionWithCitationCount
      // For example, with 3 suggestions, 0 cited counts as no citations, 3 as all, and 1 as some.
      // A response with 0 suggestions lands in the no-citations bucket.
      if (suggestionsWithCitations == 0) {
        eventData.completionResponsesWithNoCitations++
      } else if (suggestionsWithCitations == event.suggestionCount) {
        eventData.completionResponsesWithAllCitations++
      } else {
        eventData.completionResponsesWithSomeCitations++
      }
    }
  }

  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {
    synchronized(clearcutTelemetryEventData) {
      val eventData = clearcutTelemetryEventData.getOrPut(ClearcutEventKey(event)) {
        ClearcutEventData()
      }
      eventData.completionsShown++

      eventData.latencies.recordValue(event.latencyToDisplay.inWholeMilliseconds)

      // A null index means the user saw the completion without accepting it. Only those cases feed
      // the not-accepted duration histogram.
      if (event.acceptedSuggestionIndex == null) {
        val shownDetails = event.suggestionsShownDetails
        // Sums the time over every shown suggestion, so shown durations of 200 ms and 300 ms
        // record 500 ms.
        val totalDuration = shownDetails.fold(Duration.ZERO) { sum,details -> sum + details.shownDuration }
        eventData.notAcceptedShownDurations.recordValue(totalDuration.inWholeMilliseconds)
      } else {
        eventData.completionsAccepted++
      }
    }
  }

  private fun sendTelemetry() {
    // The snapshot and the clear happen under one lock, so an event is counted either in this
    // batch or in the next, never in both.
    val aggregateEvents = synchronized(clearcutTelemetryEventData) {
      val events = clearcutTelemetryEventData.map { (eventKey, eventData) ->
        CompletionEvent.CompletionAggregateEvent(
          modelId = eventKey.modelId,
          trigger = eventKey.trigger,
          mimeType= eventKey.mimeType,
          completionResponses = eventData.completionResponses,
          completionResponsesWithAllCitations = eventData.completionResponsesWithAllCitations,
          completionResponsesWithSomeCitations = eventData.completionResponsesWithSomeCitations,
          completionResponsesWithNoCitations = eventData.completionResponsesWithNoCitations,
          suggestionsPerResponse = eventData.suggestionsPerResponse,
          completionsShown = eventData.completionsShown,
          completionsAccepted = eventData.completionsAccepted,
          latencies = eventData.latencies,
          durationWhenCompletionNotAccepted = eventData.notAcceptedShownDurations
        )
      }
      clearcutTelemetryEventData.clear()
      return@synchronized events
    }

    // Reporting runs outside the lock, so logging does not block threads recording new events.
    val metricsReporter = MetricsReporter.getInstance()
    for (completionEvent in aggregateEvents) {
      metricsReporter.logCompletionEvent(completionEvent)
    }
  }

  private data class ClearcutEventKey (
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType
  ) {
    constructor(event: SmlCodeCompletionEvent.CompletionResponseSuccess)
      : this(event.modelId, event.trigger, event.mimeType)
    constructor(event: SmlCodeCompletionEvent.CompletionDisplayed)
      : this(event.modelId, event.trigger, event.mimeType)
  }

  /**
   * Mutable counters and histograms for one key, changed only while holding the map's lock.
   */
  private data class ClearcutEventData (
    var completionResponses: Int = 0,
    var completionResponsesWithAllCitations: Int = 0,
    var completionResponsesWithSomeCitations: Int = 0,
    var completionResponsesWithNoCitations: Int = 0,
    val suggestionsPerResponse: SingleWriterRecorder = SingleWriterRecorder(1),
    var completionsShown: Int = 0,
    var completionsAccepted: Int = 0,
    val latencies: SingleWriterRecorder = SingleWriterRecorder(1),
    val notAcceptedShownDurations: SingleWriterRecorder = SingleWriterRecorder(1)
  )
}
