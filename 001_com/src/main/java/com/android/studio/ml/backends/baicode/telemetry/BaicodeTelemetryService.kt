/*
 * Builds protobuf feedback events, either for a user's rating of a response or for the outcome and
 * timing of a streamed inference, and sends them as telemetry requests through an endpoint. The
 * two public entry points launch a coroutine on the injected scope. That coroutine assembles an
 * interaction or resolution payload, wraps it in a timestamped feedback event and hands it to one
 * shared sender. The sender continues only for enterprise user info with non-blank license and
 * tier ids, which it uses for the request's parent path and entitlement. Send failures other than
 * cancellation are logged and dropped.
 */
package com.android.studio.ml.backends.baicode.telemetry

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.backends.baicode.BaicodeEndpoint
import com.google.cloud.businessaicode.FeedbackEvent
import com.google.cloud.businessaicode.InitiationMethod
import com.google.cloud.businessaicode.InteractionType
import com.google.cloud.businessaicode.Outcome
import com.google.cloud.businessaicode.Resolution
import com.google.cloud.businessaicode.entitlement
import com.google.cloud.businessaicode.feedbackEvent
import com.google.cloud.businessaicode.inferenceInteraction
import com.google.cloud.businessaicode.inferenceResolved
import com.google.cloud.businessaicode.interaction
import com.google.cloud.businessaicode.resolution
import com.google.cloud.businessaicode.sendTelemetryRequest
import com.google.protobuf.Duration
import com.google.protobuf.Timestamp
import com.google.protobuf.duration
import com.google.protobuf.timestamp
import com.google.studiobot.agentsdk.models.FeedbackData
import com.google.studiobot.agentsdk.models.Rating
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalUuidApi::class)
@Service(Service.Level.APP)
class BaicodeTelemetryService
    /**
     * The user info provider and the endpoint are passed as lambdas and called on every send, so
     * each send looks them up fresh. Substitutes can also be passed in here in place of the
     * platform defaults.
     */
    internal constructor(
        private val coroutineScope: CoroutineScope,
        internal val userInfoProvider: () -> GeminiUserInfoProvider,
        internal val endpoint: () -> BaicodeEndpoint,
    ) {
        // Constructor used by the platform when instantiating the service.
        constructor(coroutineScope: CoroutineScope) : this(
            coroutineScope,
            { GeminiUserInfoProvider.current() },
            { BaicodeEndpoint.getInstance() },
        )

        // The method returns before anything is sent, and send errors never reach the caller.
        fun submitFeedback(data: FeedbackData) {
            coroutineScope.launch {
                sendInferenceInteractionTelemetry(data)
            }
        }

        // The send runs in a coroutine on the service scope, so the method does not wait for it.
        fun sendInferenceResolvedTelemetry(trajectoryId: String, state: InferenceTrackingState) {
            coroutineScope.launch {
                dispatchInferenceResolvedTelemetry(trajectoryId, state)
            }
        }

        private suspend fun dispatchInferenceResolvedTelemetry(
            trajectoryId: String,
            state: InferenceTrackingState,
        ) {
            // If the inference has no end time yet, the event is stamped with the current time
            // instead.
            val eventTime = state.endTime ?: Clock.System.now()

            // Both latencies are measured from startTime. For example, a start at 10.00s and a
            // first token at 10.25s give a ttft of 0.25s. A missing time leaves that latency field
            // unset.
            val ttft = state.firstTokenTime?.let { (it - state.startTime).toProtoDuration() }
            val ttlt = state.endTime?.let { (it - state.startTime).toProtoDuration() }

            val resolutionData =
                resolution {
                    status = state.status
                    streaming = true
                    toolCallsCount = state.toolCallsCount
                    // The HTTP error code and client error tag are attached only for ERROR status,
                    // even if the state holds them for other statuses.
                    if (state.status == Resolution.Status.ERROR) {
                        state.httpErrorCode?.let { httpErrorCode = it }
                        state.clientErrorTag?.let { clientErrorTag = it }
                    }
                }

            val inferenceResolvedData =
                inferenceResolved {
                    resolution = resolutionData
                    // An unknown model version is sent as an empty string.
                    inferenceModelVersion = state.modelVersion ?: ""
                    initiationMethod = InitiationMethod.AGENT_LOOP
                    ttft?.let { ttftLatency = it }
                    ttlt?.let { ttltLatency = it }
                }

            val feedbackEvent =
                feedbackEvent {
                    this.eventTime = eventTime.toProtoTimestamp()
                    this.inferenceRequestId = state.inferenceRequestId
                    // The state's trace id is used as the prompt id.
                    this.promptId = state.traceId
                    this.trajectoryId = trajectoryId
                    this.inferenceResolved = inferenceResolvedData
                }
            sendFeedbackEvent(feedbackEvent)
        }

        private suspend fun sendInferenceInteractionTelemetry(data: FeedbackData) {
            // The when is exhaustive over Rating, so a new Rating value would fail compilation
            // here.
            val outcome =
                when (data.rating) {
                    Rating.Upvoted -> Outcome.ACCEPTED
                    Rating.Downvoted -> Outcome.REJECTED
                    Rating.NotSet -> Outcome.OUTCOME_UNSPECIFIED
                }

            val interactionData =
                interaction {
                    this.outcome = outcome
                    // Hardcoded default
                    type = InteractionType.INTERACTION_TYPE_OTHER
                }

            val inferenceInteractionData =
                inferenceInteraction {
                    this.interaction = interactionData
                    data.modelName?.let { inferenceModelVersion = it }
                    initiationMethod = InitiationMethod.AGENT_LOOP
                }

            val eventTime = Clock.System.now()
            val feedbackEvent =
                feedbackEvent {
                    this.eventTime = eventTime.toProtoTimestamp()
                    // Each call makes a new random request id, so submitting the same feedback
                    // twice yields two different ids.
                    this.inferenceRequestId = Uuid.random().toString()
                    data.promptId?.let { promptId = it }
                    this.trajectoryId = data.trajectoryId
                    this.inferenceInteraction = inferenceInteractionData
                }
            sendFeedbackEvent(feedbackEvent)
        }

        private suspend fun sendFeedbackEvent(feedbackEvent: FeedbackEvent) {
            // Non-enterprise user info ends the send silently, with nothing logged.
            val userInfo = userInfoProvider().userInfo.value as? GeminiUserInfo.Enterprise ?: return
            val licenseId = userInfo.licenseId
            val tierId = userInfo.tierId
            if (licenseId.isNullOrBlank() || tierId.isNullOrBlank()) return

            // With license "abc" and region "us", parent is "projects/abc/locations/us". A null or
            // blank region gives just "projects/abc".
            val parent = "projects/${licenseId}" + (userInfo.region?.takeIf { it.isNotBlank() }?.let { "/locations/$it" } ?: "")

            val request =
                sendTelemetryRequest {
                    this.parent = parent
                    entitlement = entitlement { userTier = tierId }
                    feedbackEvents += feedbackEvent
                }

            try {
                endpoint().sendTelemetry(request)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.getInstance(BaicodeTelemetryService::class.java).warn("Failed to send baicode telemetry", e)
            }
        }

        private fun Instant.toProtoTimestamp(): Timestamp =
            timestamp {
                // nanosecondsOfSecond stays within 0 to 999,999,999, so it fits the Timestamp
                // nanos field.
                seconds = epochSeconds
                nanos = nanosecondsOfSecond
            }

        private fun kotlin.time.Duration.toProtoDuration(): Duration =
            duration {
                seconds = inWholeSeconds
                // nanos is the sub-second remainder. For example, 1.5s becomes seconds 1 and nanos
                // 500,000,000.
                nanos = (inWholeNanoseconds % 1_000_000_000).toInt()
            }

        companion object {
            /**
             * This returns the single application-level instance that the platform manages.
             */
            fun getInstance(): BaicodeTelemetryService = ApplicationManager.getApplication().service<BaicodeTelemetryService>()
        }
    }
