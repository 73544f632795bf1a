/*
 * Turns texts into embeddings through an HTTP API. Each text is first cut to the per-text token
 * limit, then the texts are grouped in order into batches within the count and token limits. Each
 * batch is sent by the subclass, and the results are joined in input order. A token is taken as
 * four characters of text. Subclasses give the URL, the auth and the batch call, and post JSON
 * through sendPost, which turns a failed status into a StatusRuntimeException.
 */
package com.android.studio.ml.aistudio

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.tools.idea.studiobot.ContentEmbedding
import com.android.tools.idea.studiobot.EmbeddingRequest
import com.google.gson.annotations.SerializedName
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** An embedding model's name in its API and the sizes of embedding it gives. */
interface EmbeddingModelType {
  /**
   * The name the API knows the model by.
   */
  val id: String
  /**
   * The embedding sizes the model can return.
   */
  val outputDimensionalityRange: IntRange
}

/** The embedding models of Vertex AI; only some take several texts in one request. */
enum class VertexAiEmbeddingModels(override val id: String, override val outputDimensionalityRange: IntRange, val supportsBatch: Boolean) :
  EmbeddingModelType {
  /**
   * Takes several texts per request.
   */
  TEXT_EMBEDDING("text-embedding", 1..768, supportsBatch = true),
  /**
   * Same size range, but takes one text per request.
   */
  MULTILINGUAL_EMBEDDING("text-multilingual-embedding", 1..768, supportsBatch = false),
}

/** How texts are split into requests: at most [maxBatchSize] texts and [maxTokensPerBatch] tokens a request, [maxTokensPerItem] a text. */
data class BatchingConfig(val maxBatchSize: Int, val maxTokensPerBatch: Int, val maxTokensPerItem: Int)

/**
 * An embedding model behind an HTTP API at [baseUrl]: texts are cut to the per-text limit and sent in
 * batches within [batchingConfig]'s limits; a token counts as four characters.
 */
abstract class EmbeddingModelBase(open val model: EmbeddingModelType, outputDimensionality: Int, private val batchingConfig: BatchingConfig) {
  /** The size of the embeddings asked for. */
  val dimensionality: Int = outputDimensionality

  /**
   * Requests go to this URL plus ":" and the method name.
   */
  abstract val baseUrl: Url

  /**
   * The embedding of one text.
   */
  abstract suspend fun embedContent(request: EmbeddingRequest): ContentEmbedding

  /** The embeddings of one batch, in its order. */
  protected abstract suspend fun sendBatchEmbeddingRequest(batch: List<EmbeddingRequest>): List<ContentEmbedding>

  /**
   * Adds credentials to each request before its body is set; the subclass decides how.
   */
  protected abstract suspend fun HttpRequestBuilder.configureAuth()

  /** The embeddings of [requests], in their order. */
  open suspend fun batchEmbedContents(requests: List<EmbeddingRequest>): List<ContentEmbedding> =
    batches(requests.map { capRequestLength(it) }).flatMap { sendBatchEmbeddingRequest(it) }

  /**
   * Groups requests greedily in order. A new batch starts for the first request, when the current
   * batch holds maxBatchSize texts, or when adding the text would pass maxTokensPerBatch. For
   * example, with maxBatchSize 2 and maxTokensPerBatch 100, three texts of 200 characters (50
   * tokens each) give [[1, 2], [3]]. An empty input gives an empty list.
   */
  internal fun batches(requests: List<EmbeddingRequest>): List<List<EmbeddingRequest>> {
    val batches = mutableListOf<MutableList<EmbeddingRequest>>()
    // Counts the tokens of the last batch only.
    var tokens = 0
    for (request in requests) {
      // Uses integer division, so 10 characters count as 2 tokens and fewer than 4 count as 0.
      val requestTokens = request.text.length / CHARS_PER_TOKEN
      val last = batches.lastOrNull()
      // A single text above maxTokensPerBatch still gets a batch of its own.
      if (last == null || last.size >= batchingConfig.maxBatchSize || tokens + requestTokens > batchingConfig.maxTokensPerBatch) {
        batches += mutableListOf(request)
        // The new batch starts with this text's tokens.
        tokens = requestTokens
      } else {
        last += request
        tokens += requestTokens
      }
    }
    return batches
  }

  /** [request] with its text cut to the per-text token limit. */
  protected fun capRequestLength(request: EmbeddingRequest): EmbeddingRequest {
    // For example, maxTokensPerItem 2048 keeps at most 8192 characters; a shorter text stays
    // whole.
    val text = request.text.take(batchingConfig.maxTokensPerItem * CHARS_PER_TOKEN)
    // Each kind copies itself, so it keeps its type and its other fields.
    return when (request) {
      is EmbeddingRequest.ForDocument -> request.copy(text = text)
      is EmbeddingRequest.ForQuery -> request.copy(text = text)
    }
  }

  /** What the embedding is for, as the API names it. */
  protected fun getTaskType(request: EmbeddingRequest): String =
    when (request) {
      is EmbeddingRequest.ForDocument -> "RETRIEVAL_DOCUMENT"
      is EmbeddingRequest.ForQuery -> "RETRIEVAL_QUERY"
    }

  /** Posts the JSON [body] to the model's [method] and returns the answer; a failed call throws with the API's text. */
  protected suspend fun sendPost(method: String, body: String): String {
    // For example, method "m" posts to baseUrl followed by ":m".
    val response = client.post("$baseUrl:$method") {
      configureAuth()
      contentType(ContentType.Application.Json)
      setBody(body)
    }
    // The body is read before the status check, so a failure message can include it.
    val text = response.bodyAsText()
    // Any non-2xx status becomes UNKNOWN, with a message of the status and the API's text.
    if (!response.status.isSuccess()) throw StatusRuntimeException(Status.UNKNOWN, "${response.status}: $text")
    return text
  }

  /**
   * Shared by every subclass and instance.
   */
  private companion object {
    const val CHARS_PER_TOKEN = 4
    /**
     * One CIO client serves all models; it is made on the first post.
     */
    val client: HttpClient by lazy { HttpClient(CIO) }
  }
}

/** The body of a Vertex AI embedding call. */
class VertexEmbeddingRequest(@SerializedName("instances") val instances: List<EmbeddingInstance>, @SerializedName("parameters") val parameters: EmbeddingParameters)

/**
 * One text to embed, with an optional title and the task type from getTaskType.
 */
class EmbeddingInstance(
  @SerializedName("content") val content: String,
  @SerializedName("title") val title: String?,
  @SerializedName("task_type") val taskType: String,
)

/**
 * Sent once per request: the truncation switch and the embedding size.
 */
class EmbeddingParameters(@SerializedName("autoTruncate") val autoTruncate: Boolean, @SerializedName("outputDimensionality") val outputDimensionality: Int)

/** The answer of a Vertex AI embedding call: one prediction per instance, in order. */
class VertexEmbeddingResponse(@SerializedName("predictions") val predictions: List<Prediction>) {
  /**
   * The result for one instance, in the same position as its instance.
   */
  class Prediction(@SerializedName("embeddings") val embeddings: Embeddings)

  /**
   * The embedding's numbers.
   */
  class Embeddings(@SerializedName("values") val values: List<Float>)
}
