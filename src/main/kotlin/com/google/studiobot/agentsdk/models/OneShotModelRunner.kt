/*
 * Sends a single prompt to one model and gathers the streamed reply into a string. createForSlot
 * picks that model through ModelProfileResolver, falling back along the slots and then to any
 * offered model.
 */
package com.google.studiobot.agentsdk.models

import com.android.studio.ml.bot.agents.AiAvailability
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.project.Project

/** Asks one model one question, with no tools and no history, and returns its whole answer. */
class OneShotModelRunner(val modelApi: ModelApi) {
  /** Collects the streamed answer's text; null if the model said nothing. */
  suspend fun queryModel(request: String, systemPrompt: String?): String? {
    val modelRequest =
      ModelRequest(
        systemPrompt = systemPrompt.orEmpty(),
        tools = emptyList(),
        messages = listOf(UserChatMessage(request, emptyList())),
        generationConfig = GenerationConfig(),
      )
    val answer = StringBuilder()
    // collect suspends until the stream ends; chunks without text are skipped.
    modelApi.streamGenerateContent(modelRequest).collect { response -> response.text?.let(answer::append) }
    // An empty reply becomes null, but a reply of only whitespace is kept.
    return answer.toString().ifEmpty { null }
  }

  companion object {
    /**
     * A runner on the model of [modelSlot], falling back to the Fast, Chat and Thinking slots in
     * turn and then to the first model of any provider; null while AI is not available.
     */
    fun createForSlot(project: Project, modelSlot: ModelSlot, aiAvailability: AiAvailability?): OneShotModelRunner? {
      if (aiAvailability !is AiAvailability.Available) return null
      val resolver = ModelProfileResolver.getInstance()
      // Asking for Chat tries Chat, Fast, Chat, Thinking; with no resolver every try gives null.
      val profile = (listOf(modelSlot) + ModelSlot.all).firstNotNullOfOrNull { resolver?.getProfile(it) }
      // A null or non-direct profile falls back to the first model any provider offers; with no
      // models at all there is no runner.
      val modelApi = (profile as? DirectModelProfile)?.modelApi ?: ModelApiProvider.getModels().firstOrNull() ?: return null
      return OneShotModelRunner(modelApi)
    }
  }
}
