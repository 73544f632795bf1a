package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/** The roles a model can play: quick answers, chat, and deep reasoning. */
sealed class ModelSlot {
  data object Fast : ModelSlot()

  data object Chat : ModelSlot()

  data object Thinking : ModelSlot()

  companion object {
    val all: List<ModelSlot> get() = listOf(Fast, Chat, Thinking)

    /** The slot saved under [name] (its class's simple name), or null. */
    fun find(name: String): ModelSlot? = all.firstOrNull { it::class.simpleName == name }
  }
}

/** Names a model: a provider's default model, or one model of a provider. */
sealed class ModelId {
  abstract val providerClass: String

  data class Default(override val providerClass: String) : ModelId() {
    override fun toString() = "$providerClass/"
  }

  data class Custom(
    val id: String,
    override val providerClass: String,
    val providerName: String? = null,
    val groupName: String? = null,
    val isThirdParty: Boolean = false,
  ) : ModelId() {
    override fun toString() = "$providerClass/$id"

    /** One provider class and model id name one model, whatever names come with them. */
    override fun equals(other: Any?) = other is Custom && other.id == id && other.providerClass == providerClass

    override fun hashCode() = toString().hashCode()
  }

  companion object {
    fun getId(config: ModelConfig): ModelId = Custom(config.id, config.providerClass, config.providerDisplayName)

    /** Reads the form that toString writes, "providerClass/id"; an empty id is the provider's default. */
    fun parseOrNull(text: String): ModelId? {
      val slash = text.indexOf('/')
      if (slash <= 0) return null
      val id = text.substring(slash + 1)
      val providerClass = text.substring(0, slash)
      return if (id.isEmpty()) Default(providerClass) else Custom(id, providerClass)
    }
  }
}

/** How a slot is served. */
sealed class ModelProfileId {
  data class DirectModel(val modelId: ModelId) : ModelProfileId()
}

fun ModelId.toProfileId(): ModelProfileId? = ModelProfileId.DirectModel(this)

/** A slot's model, resolved. */
sealed interface ModelProfile

data class DirectModelProfile(val modelApi: ModelApi) : ModelProfile

data class ModelSetId(val value: String) {
  override fun toString() = value

  companion object {
    fun parseOrNull(text: String): ModelSetId? = text.trim().takeIf { it.isNotEmpty() }?.let(::ModelSetId)
  }
}

/** A named choice of a model for each slot. */
data class ModelSet(val name: String?, val id: ModelSetId, val models: Map<ModelSlot, ModelProfileId>)

/** Finds the model that serves a slot, as the registered providers propose it. */
@Service
class ModelProfileResolver {
  fun getProfile(slot: ModelSlot): ModelProfile? {
    val models = ModelApiProvider.getModels()
    for (provider in ModelApiProvider.EP_NAME.extensionList) {
      val profileId = provider.inferModelSet()?.get(slot) as? ModelProfileId.DirectModel ?: continue
      // A provider's default model is its first one.
      val modelId = profileId.modelId
      models.firstOrNull { ModelId.getId(it.config) == modelId || modelId is ModelId.Default && it.config.providerClass == modelId.providerClass }
        ?.let { return DirectModelProfile(it) }
    }
    return null
  }

  companion object {
    fun getInstance(): ModelProfileResolver? =
      ApplicationManager.getApplication()?.getService(ModelProfileResolver::class.java)
  }
}
