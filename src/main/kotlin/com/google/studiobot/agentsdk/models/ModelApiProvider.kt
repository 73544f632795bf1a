/*
 * Gathers models from every provider registered on the extension point, each exposing its current
 * models as a StateFlow. The companion reads those flows either as a one-time snapshot (getModels,
 * findModel) or as a combined flow that emits again on any change. inferModelSet gives each
 * provider's proposal for the slots that ModelProfileResolver walks.
 */
package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/** A source of models, such as a backend or the local model servers; registered on [EP_NAME]. */
interface ModelApiProvider {
  val id: String
  val name: String

  /** The models this provider offers now. */
  val state: StateFlow<ModelApiProviderState>

  /** The model this provider would give each slot, or null if it has no opinion: by default its first model for every slot. */
  fun inferModelSet(): Map<ModelSlot, ModelProfileId>? {
    // Reads the current snapshot only; a provider with no models proposes nothing, and the
    // resolver moves on.
    val model = state.value.models.firstOrNull() ?: return null
    // Every slot gets the same id: a first model with id m1 under provider class P gives Fast,
    // Chat and Thinking all P/m1.
    return ModelSlot.all.associateWith { ModelProfileId.DirectModel(ModelId.getId(model.config)) }
  }

  /** Whether [submitFeedback] sends the user's ratings to the provider. */
  val isFeedbackSupported: Boolean get() = false

  fun submitFeedback(data: FeedbackData) {}

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<ModelApiProvider> = ExtensionPointName.create("com.android.sml.modelApiProvider")

    /** Every model of every registered provider, in registration order. */
    fun getModels(): List<ModelApi> = EP_NAME.extensionList.flatMap { it.state.value.models }

    /** The models of all providers, emitted again whenever one provider's models change. */
    fun createModelsFlow(): Flow<List<ModelApi>> {
      // Providers are read once here; one registered later is not in this flow.
      val providers = EP_NAME.extensionList
      if (providers.isEmpty()) return flowOf(emptyList())
      // Example: providers offering [a] and [b, c] emit [a, b, c]; when the first changes to [],
      // [b, c] follows.
      return combine(providers.map { it.state }) { states -> states.flatMap { it.models } }
    }

    /** The model whose id (as [ModelId.getId] gives it, or its plain config id) is [modelId]. */
    fun findModel(modelId: String?): ModelApi? =
      getModels().firstOrNull { ModelId.getId(it.config).toString() == modelId || it.config.id == modelId }

    /**
     * Matches by the string form: a Custom id reads P/m1, and a Default reads P/.
     */
    fun findModel(modelId: ModelId): ModelApi? = findModel(modelId.toString())
  }
}

data class ModelApiProviderState(val models: List<ModelApi>) {
  companion object {
    /** The provider offers no models, as to an account it does not serve. */
    val Unavailable = ModelApiProviderState(emptyList())
  }
}

/** The user's [rating] of the answer to the prompt [promptId] of [trajectoryId], given by the model [modelName]. */
data class FeedbackData(val promptId: String?, val rating: Rating, val trajectoryId: String = "", val modelName: String? = null)
