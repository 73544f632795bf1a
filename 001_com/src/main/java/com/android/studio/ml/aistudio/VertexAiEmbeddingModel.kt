/*
 * Sends text embedding requests to a Vertex AI publisher model's predict endpoint and turns the
 * JSON predictions into ContentEmbedding values. A companion factory builds the model from a
 * VertexAiConfig, which can be loaded lazily, at most once, from a vertex.key JSON file in the
 * user's home directory. Batch calls go to the base implementation with BATCH_CONFIG unless the
 * model lacks batch support, in which case each request is sent alone. Every request body asks for
 * auto-truncation and the configured dimensionality, and is authenticated with the bearer token.
 */
package com.android.studio.ml.aistudio

import com.android.tools.idea.studiobot.ContentEmbedding
import com.android.tools.idea.studiobot.EmbeddingRequest
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.SystemProperties
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import java.io.File

/**
 * A wrapper around the Vertex AI embeddings API.
 */
class VertexAiEmbeddingModel private constructor(
  override val model: VertexAiEmbeddingModels,
  private val accessToken: String,
  private val projectId: String,
  private val region: String?,
  outputDimensionality: Int,
) : EmbeddingModelBase(model, outputDimensionality, BATCH_CONFIG) {

  override val baseUrl: Url =
    URLBuilder()
      .apply {
        protocol = URLProtocol.HTTPS
        // With region "us-central1" the host is "us-central1-aiplatform.googleapis.com" and the
        // location segment is "us-central1"; with a null region the host is
        // "aiplatform.googleapis.com" and the location is "global".
        host = "${region?.let { "$it-" } ?: ""}aiplatform.googleapis.com"
        appendPathSegments("v1")
        appendPathSegments("projects", projectId)
        appendPathSegments("locations", region ?: "global")
        appendPathSegments("publishers", "google")
        appendPathSegments("models", model.id)
      }
      .build()

  companion object {

    val BATCH_CONFIG = BatchingConfig(maxBatchSize = 250, maxTokensPerBatch = 20_000, maxTokensPerItem = 10_000)

    /** Try and read a Vertex AI key from `vertex.key` in the user's home directory. */
    val homeDirectoryConfig: VertexAiConfig? by
      lazy {
        val configFile = File(SystemProperties.getUserHome(), "vertex.key")
        // A missing file gives null silently, while a read or parse failure is logged as an error
        // and also gives null.
        if (!configFile.exists()) return@lazy null
        try {
          Gson().fromJson(configFile.readText(), VertexAiConfig::class.java)
        } catch (e: Exception) {
          thisLogger().error("Could not read Vertex AI key", e)
          null
        }
      }

    /**
     * Configuration file for Vertex AI.
     */
    class VertexAiConfig(
      @SerializedName("accessToken") val accessToken: String,
      @SerializedName("projectId") val projectId: String,
      @SerializedName("region") val region: String? = null,
    )

    /**
     * Returns an embedding model.
     *
     * [outputDimensionality] sets the size of the output embedding; it defaults to the largest size
     * the model allows.
     */
    fun embeddingModel(
      model: VertexAiEmbeddingModels,
      config: VertexAiConfig,
      outputDimensionality: Int = model.outputDimensionalityRange.endInclusive,
    ): VertexAiEmbeddingModel =
      VertexAiEmbeddingModel(
        model = model,
        accessToken = config.accessToken,
        projectId = config.projectId,
        region = config.region,
        outputDimensionality = outputDimensionality,
      )
  }

  override suspend fun batchEmbedContents(requests: List<EmbeddingRequest>): List<ContentEmbedding> {
    // Without batch support each request becomes its own call, made one after another in input
    // order.
    if (!model.supportsBatch) return requests.map { embedContent(it) }
    return super.batchEmbedContents(requests)
  }

  override suspend fun sendBatchEmbeddingRequest(batch: List<EmbeddingRequest>): List<ContentEmbedding> {
    // An empty batch returns at once with no network call.
    if (batch.isEmpty()) return listOf()

    val payload = makeVertexEmbeddingRequest(batch.map { makeInstance(it) })
    val response = sendRequest(payload)

    // Embeddings are matched to requests by the order of the returned predictions.
    return response.predictions.map { ContentEmbedding(it.embeddings.values) }
  }

  override suspend fun embedContent(request: EmbeddingRequest): ContentEmbedding {
    // Unlike the batch path, the text is capped first; single() throws unless exactly one
    // prediction comes back.
    val cappedRequest = makeVertexEmbeddingRequest(listOf(makeInstance(capRequestLength(request))))

    val response = sendRequest(cappedRequest)

    return ContentEmbedding(response.predictions.single().embeddings.values)
  }

  /**
   * Only document requests carry a title; other requests send a null title.
   */
  private fun makeInstance(request: EmbeddingRequest): EmbeddingInstance {
    return EmbeddingInstance(
      content = request.text,
      title = (request as? EmbeddingRequest.ForDocument)?.documentTitle,
      taskType = getTaskType(request),
    )
  }

  private fun makeVertexEmbeddingRequest(instances: List<EmbeddingInstance>) : VertexEmbeddingRequest {
    return VertexEmbeddingRequest(
      instances = instances,
      parameters = EmbeddingParameters(autoTruncate = true, outputDimensionality = dimensionality),
    )
  }

  override suspend fun HttpRequestBuilder.configureAuth() {
    bearerAuth(accessToken)
  }

  private suspend fun sendRequest(
    request: VertexEmbeddingRequest,
  ): VertexEmbeddingResponse {
    val gson = Gson()
    // The body is serialized with Gson and passed to sendPost with "predict", and the reply text
    // is parsed back into the response type.
    return gson.fromJson(sendPost("predict", gson.toJson(request)), VertexEmbeddingResponse::class.java)
  }
}
