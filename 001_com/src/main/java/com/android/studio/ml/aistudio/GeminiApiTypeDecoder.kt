/*
 * Turns JSON response bodies from the Gemini API into the IDE's model types: generated content
 * with text, thinking and tool calls, inline image blobs, single and batch embeddings, and pages
 * of available models. Each public extractor parses the raw string into a private mirror type with
 * the shared gson instance. It checks the embedded error object first, then maps the fields. API
 * errors become StatusRuntimeException through one status table and one retry-delay lookup. The
 * model list is the exception: its API errors come back as Result.failure instead of being thrown.
 */
package com.android.studio.ml.aistudio

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.ContentEmbedding
import com.google.gson.annotations.SerializedName
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import com.intellij.openapi.diagnostic.thisLogger
import java.util.Base64
import java.util.Locale
import java.util.UUID

object GeminiApiTypeDecoder {
    /**
     * Models whose modelStage matches one of these values are dropped from the model list; a model
     * with no stage is kept.
     */
    private val deprecatedModelStages =
        setOf(
            "LEGACY",
            "DEPRECATED",
        )

    private data class Response(
        @SerializedName("candidates") val candidates: List<Candidate>?,
        @SerializedName("error") val error: Error?,
        @SerializedName("modelVersion") val modelVersion: String?,
        @SerializedName("responseId") val responseId: String?,
        @SerializedName("usageMetadata") val usageMetadata: UsageMetadata?,
    ) {
        // Strips the resource prefix, so "models/gemini-pro" becomes "gemini-pro"; a value without
        // the prefix is returned unchanged.
        fun modelName(): String? = modelVersion?.removePrefix("models/")

        data class Candidate(
            @SerializedName("content") val content: Message?,
            @SerializedName("finishReason") val finishReason: String?,
        )
    }

    /**
     * Token counts copied one for one into ModelUsageStats; each has a default of 0 in the
     * constructor.
     */
    data class UsageMetadata(
        @SerializedName("cachedContentTokenCount") val cachedContentTokenCount: Long = 0,
        @SerializedName("promptTokenCount") val promptTokenCount: Long = 0,
        @SerializedName("candidatesTokenCount") val candidatesTokenCount: Long = 0,
        @SerializedName("thoughtsTokenCount") val thoughtsTokenCount: Long = 0,
        @SerializedName("totalTokenCount") val totalTokenCount: Long = 0,
    )

    private data class Embedding(@SerializedName("values") val values: List<Float>)

    private data class EmbeddingResponse(
        @SerializedName("embedding") val embedding: Embedding,
        @SerializedName("error") val error: Error?,
    )

    private data class BatchEmbeddingResponse(
        @SerializedName("embeddings") val embeddings: List<Embedding>,
        @SerializedName("error") val error: Error?,
    )

    private data class Models(
        @SerializedName("models") val models: List<Model>?,
        @SerializedName("nextPageToken") val nextPageToken: String?,
        @SerializedName("error") val error: Error?,
    )

    private data class Model(
        @SerializedName("name") val name: String,
        @SerializedName("description") val description: String?,
        @SerializedName("inputTokenLimit") val inputTokenLimit: Int?,
        @SerializedName("outputTokenLimit") val outputTokenLimit: Int?,
        @SerializedName("supportedGenerationMethods")
        val supportedGenerationMethods: List<String>?,
        @SerializedName("displayName") val displayName: String?,
        @SerializedName("modelStage") val modelStage: String?,
    )

    private data class Error(
        @SerializedName("code") val code: Int?,
        @SerializedName("message") val message: String?,
        @SerializedName("status") val status: String?,
        @SerializedName("details") val details: List<ErrorDetail>?,
    )

    /**
     * Only the RetryInfo detail is used, and only for its retryDelay string.
     */
    private data class ErrorDetail(
        @SerializedName("@type") val type: String?,
        @SerializedName("retryDelay") val retryDelay: String? = null,
    )

    /**
     * Maps the API's status string to a Status constant; a null or unlisted status becomes
     * UNKNOWN.
     */
    private fun getStatusRuntimeExceptionStatus(error: Error): Status =
        when (error.status) {
            "DATA_LOSS" -> Status.DATA_LOSS
            "INVALID_ARGUMENT" -> Status.INVALID_ARGUMENT
            "PERMISSION_DENIED" -> Status.PERMISSION_DENIED
            "CANCELLED" -> Status.CANCELLED
            "RESOURCE_EXHAUSTED" -> Status.RESOURCE_EXHAUSTED
            "UNAUTHENTICATED" -> Status.UNAUTHENTICATED
            "ABORTED" -> Status.ABORTED
            "DEADLINE_EXCEEDED" -> Status.DEADLINE_EXCEEDED
            "OUT_OF_RANGE" -> Status.OUT_OF_RANGE
            "FAILED_PRECONDITION" -> Status.FAILED_PRECONDITION
            "NOT_FOUND" -> Status.NOT_FOUND
            "INTERNAL" -> Status.INTERNAL
            "UNAVAILABLE" -> Status.UNAVAILABLE
            "ALREADY_EXISTS" -> Status.ALREADY_EXISTS
            "UNIMPLEMENTED" -> Status.UNIMPLEMENTED
            else -> Status.UNKNOWN
        }

    private fun throwStatusRuntimeException(error: Error): Nothing {
        // The first RetryInfo detail, if any, supplies the retry delay passed as the exception
        // metadata; without one the metadata is null.
        val retryInfo =
            error.details?.find { it.type == "type.googleapis.com/google.rpc.RetryInfo" }
        throw StatusRuntimeException(
            getStatusRuntimeExceptionStatus(error),
            error.message,
            metadata = retryInfo?.retryDelay,
        )
    }

    /**
     * Used when fromJson yields no object at all, so no error field can be read.
     */
    private fun throwParsingJsonException(): Nothing =
        throw StatusRuntimeException(
            Status.UNKNOWN,
            "Error while parsing HTTP response.",
        )

    /**
     * Decodes one generateContent response. It throws on an API error or on a response with no
     * usable content, and otherwise builds a ModelResponse.
     */
    fun extractModelResponse(jsonResponse: String): ModelResponse {
        val response = gson.fromJson(jsonResponse, Response::class.java)
        // Errors win over everything else: a body that has both an error and candidates still
        // throws.
        response.error?.let { throwStatusRuntimeException(it) }
        // Zero candidates and more than one candidate both give null here, so either case takes
        // the no-content path below.
        val candidate = response.candidates?.singleOrNull()
        val content = candidate?.content

        // Without content, a response is still built as long as usage metadata is present
        if (content == null) {
            // The raw JSON is searched anywhere for this marker, not only in finishReason, and it
            // is checked before the usage test, so a malformed call throws even when usage is
            // present.
            if (jsonResponse.contains("MALFORMED_FUNCTION_CALL")) {
                thisLogger().warn("MALFORMED_FUNCTION_CALL in response:\n$jsonResponse")
                throw StatusRuntimeException(
                    Status.MALFORMED_FUNCTION_CALL,
                    "MALFORMED_FUNCTION_CALL",
                )
            }

            if (response.usageMetadata == null) {
                thisLogger().warn("No content in response:\n$jsonResponse")
                throw StatusRuntimeException(
                    Status.INTERNAL,
                    "No content in response",
                )
            }
        }

        // Every part of the one candidate adds to these accumulators in order.
        val deltaText = StringBuilder()
        var deltaThinking: String? = null
        var deltaSignature: String? = null
        val deltaToolCalls = mutableListOf<ToolCall>()
        content?.parts?.forEach {
            // When several parts carry a signature, the last non-null one wins.
            it.thoughtSignature?.let { signature -> deltaSignature = signature }

            it.text?.let { text ->
                if (it.thought == true) {
                    // Thought text is joined without separators: thought parts "a" then "b" give
                    // "ab". If no part is a thought, thinking stays null rather than empty.
                    deltaThinking = deltaThinking?.plus(text) ?: text
                } else {
                    deltaText.append(text)
                }
            }

            // Each function call gets a fresh random id, and its args are serialized back to a
            // JSON string.
            it.functionCall?.let { functionCall ->
                deltaToolCalls.add(
                    ToolCall(
                        id = UUID.randomUUID().toString(),
                        name = functionCall.name,
                        args = gson.toJson(functionCall.args),
                    )
                )
            }
        }

        // Null when the response has no usageMetadata, which is possible here only if content was
        // present.
        val usage =
            response.usageMetadata?.let {
                ModelUsageStats(
                    promptTokens = it.promptTokenCount,
                    responseTokens = it.candidatesTokenCount,
                    thoughtsTokens = it.thoughtsTokenCount,
                    totalTokens = it.totalTokenCount,
                    cachedTokens = it.cachedContentTokenCount,
                )
            }

        // The match ignores case because the value is uppercased first. A missing reason becomes
        // UNSPECIFIED, and a value not listed becomes OTHER.
        val finishReason =
            candidate?.finishReason?.let {
                when (it.uppercase()) {
                    "STOP" -> FinishReason.STOP
                    "MAX_TOKENS" -> FinishReason.MAX_TOKENS
                    "SAFETY" -> FinishReason.SAFETY
                    "RECITATION" -> FinishReason.RECITATION
                    "TOO_MANY_TOOL_CALLS" -> FinishReason.TOO_MANY_TOOL_CALLS
                    "MISSING_THOUGHT_SIGNATURE" -> FinishReason.MISSING_THOUGHT_SIGNATURE
                    "UNEXPECTED_TOOL_CALL" -> FinishReason.UNEXPECTED_TOOL_CALL
                    "MALFORMED_FUNCTION_CALL" -> FinishReason.MALFORMED_FUNCTION_CALL
                    "BLOCKLIST" -> FinishReason.BLOCKLIST
                    "MALFORMED_RESPONSE" -> FinishReason.MALFORMED_RESPONSE
                    "PROHIBITED_CONTENT" -> FinishReason.PROHIBITED_CONTENT
                    "SPII" -> FinishReason.SPII
                    "LANGUAGE" -> FinishReason.LANGUAGE
                    "OTHER" -> FinishReason.OTHER
                    "IMAGE_OTHER" -> FinishReason.IMAGE_OTHER
                    "NO_IMAGE" -> FinishReason.NO_IMAGE
                    "IMAGE_SAFETY" -> FinishReason.IMAGE_SAFETY
                    "IMAGE_PROHIBITED_CONTENT" -> FinishReason.IMAGE_PROHIBITED_CONTENT
                    "IMAGE_RECITATION" -> FinishReason.IMAGE_RECITATION
                    "FINISH_REASON_UNSPECIFIED" -> FinishReason.UNSPECIFIED
                    else -> FinishReason.OTHER
                }
            } ?: FinishReason.UNSPECIFIED

        // Empty accumulated text is reported as null, so a response with only tool calls or only
        // thinking has text == null.
        return ModelResponse(
            id = response.responseId,
            text = deltaText.takeIf { it.isNotEmpty() }?.toString(),
            thinking = deltaThinking,
            thoughtSignature = deltaSignature,
            toolCalls = deltaToolCalls,
            modelName = response.modelName(),
            usage = usage,
            finishReason = finishReason,
            backendName = "com.android.studio.ml.aistudio.AIStudio",
        )
    }

    /**
     * Collects the inline image data of the single candidate. A missing or multiple candidate, or
     * a candidate without content, gives an empty list rather than an error.
     */
    fun extractImageBlobs(jsonResponse: String): List<Blob> {
        val response = gson.fromJson(jsonResponse, Response::class.java)
        response.error?.let { throwStatusRuntimeException(it) }
        val parts = response.candidates?.singleOrNull()?.content?.parts ?: return emptyList()

        // Parts without inline data are skipped; each remaining data string is Base64-decoded into
        // raw bytes.
        return parts.mapNotNull { part ->
            part.inlineDataInResponse?.let {
                Blob(
                    bytes = Base64.getDecoder().decode(it.data),
                    mimeType = MimeType.parse(it.mimeType),
                )
            }
        }
    }

    /**
     * The error is checked before the embedding is read, so an error body never reaches
     * response.embedding.
     */
    fun extractEmbeddingOrThrowError(jsonResponse: String): ContentEmbedding {
        val response =
            gson.fromJson(jsonResponse, EmbeddingResponse::class.java) ?: throwParsingJsonException()
        response.error?.let { throwStatusRuntimeException(it) }
        return ContentEmbedding(response.embedding.values)
    }

    fun extractBatchEmbeddingsOrThrowError(jsonResponse: String): List<ContentEmbedding> {
        val response =
            gson.fromJson(jsonResponse, BatchEmbeddingResponse::class.java) ?: throwParsingJsonException()
        response.error?.let { throwStatusRuntimeException(it) }
        // Output order follows the embeddings array in the response.
        return response.embeddings.map { ContentEmbedding(it.values) }
    }

    /**
     * Decodes one page of the model list. API errors are returned as Result.failure, but a body
     * that parses to nothing still throws.
     */
    fun extractListModelsResponseOrThrowError(jsonResponse: String): Result<ListModelsResponse> {
        val response =
            gson.fromJson(jsonResponse, Models::class.java) ?: throwParsingJsonException()
        response.error?.let {
            // Builds the same exception as throwStatusRuntimeException, including the retry delay,
            // but wraps it instead of throwing.
            val retryInfo =
                it.details?.find { it.type == "type.googleapis.com/google.rpc.RetryInfo" }
            return Result.failure(
                StatusRuntimeException(
                    getStatusRuntimeExceptionStatus(it),
                    it.message,
                    metadata = retryInfo?.retryDelay,
                )
            )
        }

        // A missing models array gives an empty page. Deprecated stages are filtered out before
        // mapping.
        val models =
            (response.models ?: emptyList())
                .filter { model -> model.modelStage !in deprecatedModelStages }
                .mapIndexed { index, model ->
                    val modelId = model.name.removePrefix("models/")

                    // Fall back to a name derived from the model id
                    val displayName = model.displayName ?: getDisplayName(modelId)

                    // Missing token limits become -1, and missing generation methods become an
                    // empty list.
                    ModelConfig(
                        id = modelId,
                        providerClass = "Google AI Studio",
                        providerDisplayName = "Google AI Studio",
                        modelDisplayName = displayName,
                        description = model.description,
                        inputTokenLimit = model.inputTokenLimit ?: -1,
                        outputTokenLimit = model.outputTokenLimit ?: -1,
                        supportedGenerationMethods = model.supportedGenerationMethods ?: listOf(),
                    )
                }

        // The next page token is passed through as given, so callers can fetch further pages.
        return Result.success(ListModelsResponse(models, response.nextPageToken))
    }

    /**
     * Turns hyphens into spaces and capitalizes the first letter of each word. Trace for
     * "gemini-2.0-flash": it becomes "gemini 2.0 flash", then the words "Gemini", "2.0" (a digit
     * has no case, so it is kept) and "Flash". The rest of each word is left as is.
     */
    internal fun getDisplayName(id: String): String =
        id.replace("-", " ").split(" ").joinToString(" ") { name ->
            if (name.isNotEmpty()) {
                val firstChar = name[0]
                val firstCharUpperCase =
                    if (firstChar.isLowerCase()) {
                        // Locale.US is fixed so the result does not depend on the machine's
                        // default locale.
                        firstChar.titlecase(Locale.US)
                    } else {
                        firstChar.toString()
                    }
                firstCharUpperCase + name.substring(1)
            } else name
        }
}
