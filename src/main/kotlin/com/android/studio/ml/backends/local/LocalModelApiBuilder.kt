/*
 * Helpers for models on a local server reached through localhost on a given port: a lazy
 * OpenAI-style client, an HTTP client, a ModelConfig for a chosen model, and fetchModels.
 * fetchModels lists the server's models through the Ollama API and then the LM Studio one, and
 * asks for each model's details.
 */
package com.android.studio.ml.backends.local

import com.android.studio.ml.backends.local.lmstudio.LmStudioModelsImpl
import com.android.studio.ml.backends.local.ollama.OllamaModelsImpl
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.google.studiobot.datamodel.models.ModelConfig
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest

/** Builds the clients and configurations of models served on this machine. */
object LocalModelApiBuilder {
  /** An OpenAI-compatible chat client for the server on [port], built on first use. */
  fun openAiClient(port: Int): Lazy<OpenAIClientAsync> = lazy {
    // Built only when the Lazy's value is first read, against the server's /v1 path.
    OpenAIOkHttpClientAsync.builder().baseUrl("http://localhost:$port/v1").apiKey("local").build()
  }

  /**
   * The provider UUID is used as the display name, and an empty model name falls back to the
   * identifier.
   */
  fun toModelConfig(providerUUID: String, model: ModelDetails): ModelConfig =
    ModelConfig(
      id = model.identifier,
      providerClass = LocalModelApiProvider.ID,
      providerDisplayName = providerUUID,
      modelDisplayName = model.name.ifEmpty { model.identifier },
      inputTokenLimit = model.inputTokenLimit,
      outputTokenLimit = model.outputTokenLimit,
    )

  /** An HTTP client whose relative requests go to the server on [port]. */
  fun httpClient(port: Int): HttpClient = HttpClient(CIO) { defaultRequest { url("http://localhost:$port/") } }

  /**
   * The models of the server on [port] with their details: asked the Ollama way first, then the LM
   * Studio way. Models are listed off, for the user to enable.
   */
  suspend fun fetchModels(port: Int): List<ModelDetails> =
    httpClient(port).use { client ->
      val ollama = OllamaModelsImpl(client)
      // Any failure of the Ollama listing except cancellation falls back to LM Studio; a failure
      // there reaches the caller. use closes the client after every request below has finished.
      val (api, models) =
        try {
          ollama to ollama.models()
        } catch (e: Exception) {
          if (e is kotlin.coroutines.cancellation.CancellationException) throw e
          LmStudioModelsImpl(client).let { it to it.models() }
        }
      // One details request is made per model, one after another. A model without details gets no
      // capabilities and an input limit of -1.
      models.map { model ->
        val details = api.model(model.id)
        ModelDetails(
          name = model.id,
          identifier = model.id,
          enabled = false,
          supportedGenerationMethods = details?.capabilities.orEmpty(),
          inputTokenLimit = details?.contextLength ?: -1,
        )
      }
    }
}
