/*
 * Adapts the backend's server-streaming GenerateContent call to the ModelApi flow.
 * streamGenerateContent encodes the request, opens the stream through the endpoint's blocking
 * stub, and decodes each response into zero or more ModelResponse values. The endpoint and config
 * are read through lambdas, so each request sees the current ones.
 */
package com.android.studio.ml.backends.aicode

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelQuotaState
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * A model of the AI Code backend: each request is encoded, streamed through GenerateContent and
 * decoded piece by piece; the backend's errors come out as [com.android.studio.ml.StatusRuntimeException].
 */
class AiCodeModelApi(
  private val endpoint: () -> AiCodeEndpoint,
  private val sessionIdProvider: () -> String,
  private val inferenceMode: InferenceMode,
  private val quotaStatus: ModelQuotaState? = null,
  config: () -> ModelConfig,
) : ModelApi {
  /**
   * Kept as a function so every read of config calls it afresh.
   */
  private val configOf = config
  override val config: ModelConfig get() = configOf()
  override val quotaState: ModelQuotaState? get() = quotaStatus

  /**
   * The flow is cold: nothing is sent until it is collected, and each collection makes a new
   * request.
   */
  override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> = flow {
    val request = AiCodeTypeEncoderV2.encode(modelRequest, inferenceMode, config, sessionIdProvider)
    val responses =
      try {
        endpoint().aiCodeService.generateContent(request)
      } catch (e: Exception) {
        throw GrpcErrorParser.toStatusRuntimeException(e)
      }
    // hasNext and next sit inside the try because the blocking iterator can raise stream errors
    // from either, mid-stream as well as at the start.
    while (true) {
      val response =
        try {
          if (!responses.hasNext()) break
          responses.next()
        } catch (e: Exception) {
          throw GrpcErrorParser.toStatusRuntimeException(e)
        }
      AiCodeTypeDecoderV2.decode(response).forEach { emit(it) }
    }
  }.flowOn(Dispatchers.IO)
}
