/*
 * Tracks Baicode model requests per trajectory ID, from the start event to the finish event, and
 * reports each finished request through BaicodeTelemetryService. It adds itself as a listener to
 * every created or loaded conversation so that it receives their request events. A start event
 * creates a state entry, response and failure events fill in timing, model version and error
 * details, and the finish event removes the entry and sends it. The map is concurrent and is
 * cleared when conversations close or the listener is disposed, which drops any states not yet
 * sent.
 */
package com.android.studio.ml.backends.baicode.telemetry

import com.google.cloud.businessaicode.ClientErrorTag
import com.google.cloud.businessaicode.Resolution
import com.google.common.base.Throwables
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManagerListener
import com.intellij.openapi.Disposable
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.Uuid

/**
 * Listens for model request lifecycle events and sends telemetry for resolved requests.
 *
 * This listener tracks Baicode model requests using the trajectoryId as a correlation key.
 * When a model interaction finishes, it sends the collected state using
 * [BaicodeTelemetryService].
 */
class BaicodeTelemetryListener(
  private val telemetryService: () -> BaicodeTelemetryService = { BaicodeTelemetryService.getInstance() }
) : ConversationManagerListener, ConversationListener, Disposable {

    // Tracks active (ongoing) inferences using the trajectory ID as the key
    internal val activeInferences = ConcurrentHashMap<String, InferenceTrackingState>()

    override fun onConversationCreated(conversation: Conversation) {
        conversation.addListener(this)
    }

    override fun onConversationLoaded(conversation: Conversation) {
        conversation.addListener(this)
    }

    override fun onConversationDeleted(conversation: Conversation) {
        conversation.removeListener(this)
    }

    override fun onConversationsClosed() {
        activeInferences.clear()
    }

    override fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) {
        val providerClass = event.modelId?.providerClass
        // A null provider class or any value other than "Baicode" returns early, so no state is
        // created and every later event for that trajectory is ignored.
        if (providerClass?.equals("Baicode") != true) {
            return
        }
        val traceId = event.promptId
        val inferenceRequestId = Uuid.random().toString()
        val state = InferenceTrackingState(
            inferenceRequestId = inferenceRequestId,
            traceId = traceId,
            startTime = event.timestamp,
        )
        // A second start on the same trajectory replaces the earlier state, and the earlier state
        // is then never sent.
        activeInferences[event.trajectoryId] = state
    }

    override fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {
        val state = activeInferences[event.trajectoryId] ?: return
        // Only the first response sets the time, so responses at 100 and 250 leave firstTokenTime
        // at 100.
        if (state.firstTokenTime == null) {
            state.firstTokenTime = event.timestamp
        }

        val modelName = event.response.modelName
        // The latest non-blank model name wins, and a null or blank name keeps the earlier value.
        if (!modelName.isNullOrBlank()) {
            state.modelVersion = event.response.modelName
        }
    }

    override fun onModelRequestFailed(event: ConversationEvent.ModelRequestFailed) {
        val state = activeInferences[event.trajectoryId] ?: return
        val ex = event.exception

        val (httpCode, clientTag) = mapExceptionToErrorDetails(ex)

        // At most one of the two fields is set. CANCELLED maps to (null, null), so neither field
        // is set.
        if (httpCode != null) {
            state.httpErrorCode = httpCode
        } else if (clientTag != null) {
            state.clientErrorTag = clientTag
        }

        // The status is chosen apart from the mapping above, so a cancelled request is marked
        // CANCELLED even though it records no error code or tag.
        state.status =
            if (ex is CancellationException || (ex is StatusRuntimeException && ex.status.code == Status.Code.CANCELLED))
                Resolution.Status.CANCELLED
            else
                Resolution.Status.ERROR
    }

    override fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {
        // Removing the entry instead of reading it means each trajectory is reported at most once,
        // and a duplicate finish event returns here.
        val state = activeInferences.remove(event.trajectoryId) ?: return

        // Final update to the tracking state
        state.endTime = event.timestamp
        state.toolCallsCount = event.modelResponseStep.toolCalls.size // ModelResponseStep list of tool calls
        
        // The service is looked up at send time through the lambda, not when the listener is
        // constructed.
        telemetryService().sendInferenceResolvedTelemetry(event.trajectoryId, state)
    }

    private fun mapExceptionToErrorDetails(e: Throwable): Pair<Int?, ClientErrorTag?> {
        // Check for JSON/Parsing issues first
        val cause = Throwables.getRootCause(e)
        if (cause is JsonSyntaxException || cause is MalformedJsonException) {
            return null to ClientErrorTag.PARSE_ERROR
        }

        // Map gRPC Status codes to telemetry HTTP codes
        val status = Status.fromThrowable(e)
        return when (status.code) {
            Status.Code.UNAVAILABLE -> 503 to null           // Service unavailable
            // A timeout is recorded as a client tag rather than an HTTP code.
            Status.Code.DEADLINE_EXCEEDED -> null to ClientErrorTag.TIMEOUT // Client timeout
            Status.Code.RESOURCE_EXHAUSTED -> 429 to null    // Rate limited
            Status.Code.UNAUTHENTICATED -> 401 to null       // Auth failure
            Status.Code.PERMISSION_DENIED -> 403 to null     // Access denied
            Status.Code.NOT_FOUND -> 404 to null             // Not found
            Status.Code.CANCELLED -> null to null            // Cancelled

            else -> 500 to null                              // Generic Fallback
        }
    }

    override fun dispose() {
        activeInferences.clear()
    }
}
