/*
 * Wraps a ModelApi so each streamed generation ends with a quota refresh; config and quotaState
 * pass straight through to the delegate.
 */
package com.android.studio.ml.backends.aicode

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelQuotaState
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion

/** A [ModelApi] that forwards requests to a [delegate] and triggers a quota update on completion. */
class ModelApiQuotaTracker(
    private val delegate: ModelApi,
    private val quotaService: () -> AiCodeQuotaService,
) : ModelApi {

    override val config: ModelConfig
        get() = delegate.config

    override val quotaState: ModelQuotaState?
        get() = delegate.quotaState

    override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> {
        // onCompletion fires on normal end, error or cancellation, and only once the caller
        // collects the flow.
        return delegate.streamGenerateContent(modelRequest).onCompletion {
            // The service is fetched from the provider on each completion, not at construction.
            quotaService().updateQuotaOnRequest()
        }
    }
}
