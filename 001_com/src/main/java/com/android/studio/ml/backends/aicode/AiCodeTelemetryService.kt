/*
 * Builds a feedback telemetry request from a user's rating and sends it through the AiCode
 * endpoint. submitFeedback maps the rating to an interaction type and wraps it in a feedback
 * metric stamped with the current time and the optional prompt id. It puts that one metric in a
 * request and passes it to the endpoint's telemetry service. The endpoint comes from a supplied
 * function called at each send. Send failures other than cancellation are logged, not thrown.
 */
package com.android.studio.ml.backends.aicode

import com.google.gca.aicode.SuggestionInteraction
import com.google.gca.aicode.feedbackMetric
import com.google.gca.aicode.sendTelemetryRequest
import com.google.gca.aicode.suggestionInteraction
import com.google.protobuf.Timestamp
import com.google.protobuf.timestamp
import com.google.studiobot.agentsdk.models.FeedbackData
import com.google.studiobot.agentsdk.models.Rating
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Application-level service for sending user feedback telemetry to AiCode.
 */
@Service(Service.Level.APP)
class AiCodeTelemetryService(internal val endpoint: () -> AiCodeEndpoint) {

    /**
     * Secondary constructor for the IntelliJ service framework.
     */
    @Suppress("Unused")
    constructor() : this({ AiCodeEndpoint.getInstance() })

    /**
     * Sends user feedback to the AiCode telemetry service.
     *
     * @param data The [FeedbackData] object containing the user's rating and related IDs.
     */
    suspend fun submitFeedback(data: FeedbackData) {
        val suggestionInteractionProto = suggestionInteraction {
            // A NotSet rating still produces a metric, with an unspecified interaction type.
            interaction = when (data.rating) {
                Rating.Upvoted -> SuggestionInteraction.InteractionType.THUMBS_UP
                Rating.Downvoted -> SuggestionInteraction.InteractionType.THUMBS_DOWN
                Rating.NotSet -> SuggestionInteraction.InteractionType.INTERACTION_TYPE_UNSPECIFIED
            }
        }

        val interactionFeedbackMetrics = feedbackMetric {
            eventTime = Clock.System.now().toProtoTimestamp()
            // responseId stays unset when promptId is null.
            data.promptId?.let { responseId = it }
            this.suggestionInteraction = suggestionInteractionProto
        }

        val request = sendTelemetryRequest {
            feedbackMetrics += interactionFeedbackMetrics
        }

        try {
            endpoint().telemetryService.sendTelemetry(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            thisLogger().warn("Failed to send aicode telemetry", e)
        }
    }

    /**
     * Splits the instant into whole seconds plus the remaining nanoseconds, for example 1.5 s
     * after the epoch gives seconds = 1 and nanos = 500000000.
     */
    private fun Instant.toProtoTimestamp(): Timestamp =
        timestamp {
            seconds = epochSeconds
            nanos = nanosecondsOfSecond
        }

    companion object {
        fun getInstance(): AiCodeTelemetryService = service()
    }
}
