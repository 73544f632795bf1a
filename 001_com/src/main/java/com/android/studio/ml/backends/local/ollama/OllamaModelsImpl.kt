/*
 * Lists and describes models served by an Ollama server through three HTTP endpoints: api/tags for
 * installed models, api/ps for running ones and api/show for one model's details. JSON bodies are
 * read as strings and parsed with gson into the nested response classes. availableModels calls
 * model for each entry whose context length is 0 and writes the result back into that entry. model
 * merges the api/show details with the matching api/ps entry, and getContextLength picks the
 * context length.
 */
package com.android.studio.ml.backends.local.ollama

import com.android.studio.ml.backends.local.ModelsApi
import com.google.common.annotations.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.diagnostic.thisLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * API for interacting with Ollama's models.
 * Uses the given Ktor HttpClient for simple JSON responses.
 */
class OllamaModelsImpl(val httpClient: HttpClient) : ModelsApi {

    // Response models for full GSON deserialization
    data class OllamaModelId (
        @SerializedName("name")
        override val id: String,
        @SerializedName("context_length")
        var contextLength: Int
    ) : ModelsApi.ModelId

    /**
     * Result of model, whose context length has already been resolved by getContextLength.
     */
    data class OllamaModelDetail(
        override val id: String,
        override val contextLength: Int,
        override val capabilities: List<String>
    ) : ModelsApi.ModelDetails

    data class ModelListResponse(val models: List<OllamaModelId>) {
        companion object {
            /**
             * Parses both api/tags and api/ps bodies, since both are read as a models list.
             */
            fun fromJson(json: String): ModelListResponse = gson.fromJson(json, ModelListResponse::class.java)
        }
    }

    @VisibleForTesting
    internal data class ModelDetailResponse(
        @SerializedName("model_info")
        val modelInfo: Map<String, Any?>?,
        val capabilities: List<String>
    ) {
        /**
         * Finds the key through the architecture name. For example, "general.architecture" =
         * "llama" leads to "llama.context_length". A Number or numeric String value is accepted,
         * and anything else gives null.
         */
        fun contextLength(): Int? {
            val arch = modelInfo?.get("general.architecture") as? String ?: return null
            val contextLengthKey = "$arch.context_length"
            return when (val value = modelInfo[contextLengthKey]) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
        }
        companion object {
            fun fromJson(json: String): ModelDetailResponse =
                gson.fromJson(json, ModelDetailResponse::class.java)
        }
    }

    suspend fun availableModels(): List<OllamaModelId> {
        val response = httpClient.get { url(path = "api/tags") }
        val body = response.body<String>()
        val models = ModelListResponse.fromJson(body).models
        // Fill in missing context lengths from the model details endpoint
        models.forEach { model ->
            if (model.contextLength == 0) {
                // Each zero-length model costs one api/show and one api/ps request, and the var is
                // overwritten in place.
                model(model.id)?.let { model.contextLength = it.contextLength }
            }
        }
        return models
    }

    suspend fun runningModels(): List<OllamaModelId> {
        val response = httpClient.get { url(path = "api/ps") }
        val body = response.body<String>()
        return ModelListResponse.fromJson(body).models
    }

    override suspend fun models(): List<OllamaModelId> = availableModels()

    override suspend fun model(modelId: String): ModelsApi.ModelDetails? {
        val response = httpClient.post {
            url(path = "api/show")
            setBody(gson.toJson(ModelDetailRequest(modelId)))
            contentType(ContentType.Application.Json)
            // With success not expected, a non-2xx status reaches the check below and returns null
            // instead of throwing.
            expectSuccess = false
        }
        if (!response.status.isSuccess()) return null
        val modelDetailResponse = try {
            ModelDetailResponse.fromJson(response.body<String>())
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops rather than being logged and
            // returning a default.
            if (e is CancellationException) throw e
            thisLogger().warn("Failed to parse Ollama model details response", e)
            null
        }

        // A running model's reported context length takes priority over the api/show value.
        val runningModel = runningModels().firstOrNull { it.id == modelId }
        val contextLength = getContextLength(runningModel, modelDetailResponse)
        val capabilities = modelDetailResponse?.capabilities ?: emptyList()
        return OllamaModelDetail(modelId, contextLength, capabilities)
    }

    data class ModelDetailRequest(val name: String)

    companion object {
        private const val DEFAULT_CONTEXT_LENGTH = 4096

        /**
         * Priority order: a running length above 0, then the model_info length, then 4096. For
         * example, a running length of 0 and no parseable details give 4096.
         */
        @VisibleForTesting
        internal fun getContextLength(
            model: OllamaModelId?,
            modelDetails: ModelDetailResponse?
        ): Int = model?.contextLength?.takeIf { it > 0 }
                 ?: modelDetails?.contextLength()
                 ?: DEFAULT_CONTEXT_LENGTH
    }
}
