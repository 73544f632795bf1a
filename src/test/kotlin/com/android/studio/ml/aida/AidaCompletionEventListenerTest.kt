/*
 * Tests that AidaCompletionEventListener turns code-completion events into client events, which
 * the StandinModelServer's aida endpoint records. A user is signed in through the standin.user
 * property. One shared response, with global id 42 and samples 7 and 8, is shown, accepted and
 * then revised, and the fields of each resulting event kind are checked. Without a signed-in user
 * the listener reports itself disabled.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.waitFor
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.CompleteCodeClientEvent
import com.google.labs.aida.proto.CompleteCodeClientEvent.EventCase
import com.google.labs.aida.proto.CompletionResponse
import com.google.protobuf.util.Durations
import com.google.protobuf.util.Timestamps
import com.google.studiobot.datamodel.data.MimeType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

class AidaCompletionEventListenerTest {
  /**
   * rpcGlobalId 42 ties every client event to this response; sample ids 7 and 8 sit at indices 0
   * and 1, which the suggestion indices below select.
   */
  private val response =
    SmlCodeCompletionResponse(
      CompletionResponse.newBuilder().apply {
        metadataBuilder.rpcGlobalId = 42
        addGeneratedSamplesBuilder().sampleId = 7
        addGeneratedSamplesBuilder().sampleId = 8
      }.build()
    )

  /**
   * Both suggestions appear at 1,000 ms: index 0 for 300 ms and index 1 for no time. They are
   * hidden at 1,300 ms, after 120 ms of display latency; accepted picks the accepted suggestion's
   * index, or none.
   */
  private fun displayed(accepted: Int?) =
    SmlCodeCompletionEvent.CompletionDisplayed(
      response, "model", CompletionEvent.Trigger.AUTOMATIC, MimeType.parse("text/x-kotlin"), latencyToDisplay = 120.milliseconds,
      suggestionsShownDetails =
        listOf(
          SmlCodeCompletionEvent.SuggestionShownDetails(0, "a", Instant.fromEpochMilliseconds(1_000), 300.milliseconds),
          SmlCodeCompletionEvent.SuggestionShownDetails(1, "b", Instant.fromEpochMilliseconds(1_000), Duration.ZERO),
        ),
      acceptedSuggestionIndex = accepted, hideTime = Instant.fromEpochMilliseconds(1_300),
    )

  @Test
  fun `a signed-in user's shown, accepted and revised suggestions reach the backend as client events`() {
    // Set before the host is created so it starts with a signed-in user, and cleared in finally so
    // later tests start signed out.
    System.setProperty("standin.user", "me@example.com")
    try {
      ModelTestHost(listOf("alpha")).use { test ->
        val listener = AidaCompletionEventListener()
        assertTrue(listener.isEnabled)
        // Accepting index 0 should give an acceptance for sample 7, stamped with the hide time of
        // 1,300 ms, plus an impression for index 0 only.
        listener.onCompletionDisplayed(displayed(accepted = 0))
        // Index 1 maps to sample 8, so the revision event should carry sample 8 and the edited
        // text "b()".
        listener.onCompletionRevisionInfo(
          SmlCodeCompletionEvent.CompletionRevisionInfo(response, 1, "b()", RevisionTrigger.TIME_1M_AFTER_ACCEPTANCE, Instant.fromEpochMilliseconds(61_300))
        )
        val events = test.server.aida.events
        // The suggestion shown for no time gives no impression.
        waitFor("three client events") { events.size == 3 }
        val byKind = events.associateBy { it.completeCodeClientEvent.eventCase }
        assertTrue(events.all { it.client == AIDAClient.ANDROID_STUDIO && it.correspondingAidaRpcGlobalId == 42L })

        val impression = byKind.getValue(EventCase.USER_IMPRESSION)
        val shown = impression.completeCodeClientEvent.userImpression
        // Traced from displayed(): sample 7, latency 120 ms, shown for 300 ms, event time 1,000
        // ms, the moment the suggestion appeared.
        assertEquals(listOf(7L, 120L, 300L, 1_000L),
                     listOf(shown.sample.sampleId.toLong(), Durations.toMillis(shown.latency.duration), Durations.toMillis(shown.shownDuration.duration),
                            Timestamps.toMillis(impression.eventTime)))

        val acceptance = byKind.getValue(EventCase.USER_ACCEPTANCE)
        // The acceptance is stamped with the completion's hide time, 1,300 ms, not with the time
        // it was shown.
        assertEquals(7 to 1_300L, acceptance.completeCodeClientEvent.userAcceptance.sample.sampleId to Timestamps.toMillis(acceptance.eventTime))

        val revision = byKind.getValue(EventCase.USER_REVISION).completeCodeClientEvent.userRevision
        assertEquals(Triple(8, "b()", CompleteCodeClientEvent.UserRevision.RevisionState.TIME_1M_AFTER_ACCEPTANCE),
                     Triple(revision.sample.sampleId, revision.editedSuggestion, revision.revisionState))
      }
    } finally {
      System.clearProperty("standin.user")
    }
  }

  @Test
  fun `without a signed-in user the listener wants no events`() {
    ModelTestHost(listOf("alpha")).use { assertFalse(AidaCompletionEventListener().isEnabled) }
  }
}
