/*
 * Turns code completion events into Aida client event records for metrics. Each handler pulls the
 * Aida CompletionResponse out of the event's response metadata. It then describes an impression,
 * acceptance or revision in a CompleteCodeClientEvent builder and passes it to
 * sendRegisterClientEventRequest, which adds the client, the time and the response's global RPC id
 * before handing the request to AidaMetrics. Events whose metadata is not a CompletionResponse are
 * logged and dropped.
 */
package com.android.studio.ml.aida

import com.google.protobuf.util.Durations
import com.google.protobuf.util.Timestamps

import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEventListenerAdapter
import com.android.studio.ml.SmlCodeCompletionResponse
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.CompleteCodeClientEvent
import com.google.labs.aida.proto.CompletionResponse
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Listens to code completion events and sends Aida client event protos for metrics.
 */
@Service
class AidaCompletionEventListener : SmlCodeCompletionEventListenerAdapter {
  companion object {
    fun getInstance(): AidaCompletionEventListener = service<AidaCompletionEventListener>()
  }

  private val logger: Logger = Logger.getInstance(AidaCompletionEventListener::class.java)

  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {
    val aidaResponse = getAidaResponse(event.completionResponse) ?: return
    val rpcId = aidaResponse.metadata.rpcGlobalId

    // Each shown suggestion becomes its own impression event, stamped with the time it started
    // showing. suggestionIndex indexes generatedSamplesList, so it must lie within that list.
    event.suggestionsShownDetails.forEach { (suggestionIndex,
                                      _,
                                      startShowTime,
                                      visibleDuration) ->
      if (visibleDuration == Duration.ZERO) {
        // Visible for zero time. This suggestion does not count.
        return@forEach
      }

      val suggestion = aidaResponse.generatedSamplesList[suggestionIndex]
      val sampleId = suggestion.sampleId

      val completeCodeEvent = CompleteCodeClientEvent.newBuilder().apply {
        userImpressionBuilder.apply {
          latencyBuilder.apply {
            // Durations are truncated to whole milliseconds, so 1.9 ms is reported as 1 ms.
            duration = Durations.fromMillis(event.latencyToDisplay.inWholeMilliseconds)
          }
          shownDurationBuilder.apply {
            duration = Durations.fromMillis(visibleDuration.inWholeMilliseconds)
          }
          sampleBuilder.apply {
            this.sampleId = sampleId
          }
        }
      }

      sendRegisterClientEventRequest(startShowTime, rpcId, completeCodeEvent)
    }

    // Acceptance is sent apart from the impressions and stamped with the hide time. An accepted
    // suggestion shown for a nonzero time therefore yields both an impression and an acceptance
    // event.
    val acceptedIndex = event.acceptedSuggestionIndex
    if (acceptedIndex != null) {
      val suggestion = aidaResponse.generatedSamplesList[acceptedIndex]
      val sampleId = suggestion.sampleId

      val completeCodeEvent = CompleteCodeClientEvent.newBuilder().apply {
        userAcceptanceBuilder.apply {
          sampleBuilder.apply {
            this.sampleId = sampleId
          }
        }
      }
      sendRegisterClientEventRequest(event.hideTime, rpcId, completeCodeEvent)
    }
  }

  override fun onCompletionRevisionInfo(event: SmlCodeCompletionEvent.CompletionRevisionInfo) {
    val aidaResponse = getAidaResponse(event.completionResponse) ?: return
    val rpcId = aidaResponse.metadata.rpcGlobalId

    val suggestion = aidaResponse.generatedSamplesList[event.suggestionIndex]
    val sampleId = suggestion.sampleId

    val completeCodeEvent = CompleteCodeClientEvent.newBuilder().apply {
      userRevisionBuilder.apply {
        sampleBuilder.apply {
          this.sampleId = sampleId
        }
        this.editedSuggestion = event.updatedText
        // The trigger is mapped to the proto's revision state by an extension that with() brings
        // into scope from AidaProtoUtils.
        this.revisionState = with(AidaProtoUtils) { event.revisionInfoTrigger.toAidaRevisionState() }
      }
    }

    sendRegisterClientEventRequest(event.eventTime, rpcId, completeCodeEvent)
  }

  /**
   * Returns null rather than throwing, so each handler can stop early with ?: return.
   */
  private fun getAidaResponse(response: SmlCodeCompletionResponse): CompletionResponse? {
    val rawResponse = response.metaData
    if (rawResponse !is CompletionResponse) {
      logger.error("Completion response is not CompletionResponse: $rawResponse")
      return null
    }
    return rawResponse
  }

  private fun sendRegisterClientEventRequest(
    eventTime: Instant,
    rpcId: Long,
    completeCodeClientEvent: CompleteCodeClientEvent.Builder
  ) {
    val request = RegisterClientEventRequest.newBuilder().apply {
      client = AIDAClient.ANDROID_STUDIO
      // The event time is sent at millisecond precision since the epoch.
      this.eventTime = Timestamps.fromMillis(eventTime.toEpochMilliseconds())
      correspondingAidaRpcGlobalId = rpcId
      // The builder is passed unbuilt, and the setter builds it when storing the event.
      setCompleteCodeClientEvent(completeCodeClientEvent)
    }
      .build()

    AidaMetrics.sendRegisterClientEventRequest(request)
  }

  /**
   * The getter runs on every read, so a change to the analytics setting takes effect without
   * recreating the service.
   */
  override val isEnabled: Boolean
    get() = AidaMetrics.isAidaAnalyticsEnabled()
}
