/*
 * Keeps the assistant's application-wide settings in an IntelliJ persistent state component and
 * mirrors each setting into a MutableStateFlow so that observers see changes at once. Each setter
 * writes the serializable State field and updates the matching flow, in either order. loadState
 * pushes every flow again from the newly loaded State, so flows that were built at construction
 * from the default State get the stored values. Model ids and model sets are converted between the
 * BaseState classes and agent SDK types, and entries that fail to convert are dropped on read.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.FeatureCategory
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.toProfileId
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@com.intellij.openapi.components.State(name = "StudioBotSettings", storages = [Storage("studiobot.xml")])
class StudioBotAppSettingsImpl :
  SimplePersistentStateComponent<StudioBotAppSettingsImpl.State>(State()),
  StudioBotAppSettings {
  private val logger = Logger.getInstance(StudioBotAppSettingsImpl::class.java)

  /**
   * These initial values come from the default State present at construction; loadState later
   * overwrites each of them.
   */
  private val isPreviewAttachmentEnabled = MutableStateFlow(state.isPreviewAttachingEnabled)
  private val isTipsCardVisible = MutableStateFlow(state.isTipsCardVisible)
  private val newModelsAvailableProviders =
    MutableStateFlow<Map<String, Boolean>>(state.newModelsAvailableProviders.toMap())

  /**
   * Holds null when no chat model is stored or when the stored one does not convert to a ModelId.
   */
  private val chatModelId = MutableStateFlow(state.chatModelId?.toModelId())
  private val contextSharingMode =
    MutableStateFlow(state.contextSharingModeV2 ?: ContextSharingMode.Unknown)
  /**
   * Onboarding counts as done only when the stored version is at least 3, so a stored 2 reads as
   * false; the setter only ever writes 3 or 0.
   */
  private val isOnboardingCompleted: MutableStateFlow<Boolean> =
    MutableStateFlow(state.onboardedVersion >= 3)
  private val hasAcceptedCurrentTerms: MutableStateFlow<Boolean> =
    MutableStateFlow(state.acceptedTermsVersion >= 3)

  /**
   * Starts empty rather than reading State, so overrides only appear after loadState or
   * overrideModel; keys are the simple class names of features or categories.
   */
  private val _modelOverrides: MutableStateFlow<PersistentMap<String, ModelId>> =
    MutableStateFlow(persistentMapOf())
  override val modelOverrides = _modelOverrides.asStateFlow()

  /**
   * runCatching turns any exception thrown while parsing the stored id into null, so a bad stored
   * value cannot stop construction.
   */
  override val activeModelSet: MutableStateFlow<ModelSetId?> =
    MutableStateFlow(runCatching { state.currentModelSet?.let { ModelSetId.parseOrNull(it) } }.getOrNull())
  override val modelSets: MutableStateFlow<PersistentList<ModelSet>> =
    MutableStateFlow(state.deserializeModelSets())

  override fun isPreviewAttachmentEnabled() = isPreviewAttachmentEnabled

  override fun setIsPreviewAttachmentEnabled(enabled: Boolean) {
    logger.info("isPreviewAttachingEnabled being set to $enabled")
    state.isPreviewAttachingEnabled = enabled
    isPreviewAttachmentEnabled().value = enabled
  }

  override fun isTipsCardVisible() = isTipsCardVisible

  /**
   * Hiding is one-way here: the card only becomes visible again if loadState brings in a State
   * with the flag set.
   */
  override fun hideTipsCard() {
    logger.info("isTipsCardVisible being set to false")
    isTipsCardVisible().value = false
    state.isTipsCardVisible = false
  }

  override fun getNewModelsAvailableProviders() = newModelsAvailableProviders

  override fun setNewModelsAvailable(providerName: String, available: Boolean) {
    // The State map is changed in place and the flow then gets a separate copy from toMap(), so
    // observers never hold the mutable map that is being serialized.
    state.newModelsAvailableProviders[providerName] = available
    newModelsAvailableProviders.value = state.newModelsAvailableProviders.toMap()
  }

  /**
   * Keys are stored as "agentId::configId". Only those with this agent's prefix are kept, and the
   * prefix is stripped. For agent "a", "a::mode" becomes "mode", while "ab::mode" is skipped
   * because of the separator.
   */
  override fun getAcpConfigOptions(agentId: String): Map<String, String> =
    state.acpConfigOptions.filterKeys { it.startsWith("$agentId::") }.mapKeys { it.key.removePrefix("$agentId::") }

  override fun setAcpConfigOption(agentId: String, configId: String, value: String) {
    state.acpConfigOptions["$agentId::$configId"] = value
  }

  override fun getChatModelId() = chatModelId

  override fun setChatModelId(modelId: ModelId) {
    logger.info("chatModelId set to $modelId")
    state.chatModelId = modelId.toModelIdState()
    chatModelId.value = modelId
  }

  override fun getContextSharingMode() = contextSharingMode

  /**
   * Reads State directly instead of the flow; after any setter or loadState both give the same
   * value.
   */
  override fun getStoredContextSharingMode(): ContextSharingMode {
    return state.contextSharingModeV2 ?: ContextSharingMode.Unknown
  }

  override fun setContextSharingMode(contextSharingMode: ContextSharingMode) {
    logger.info("contextSharingMode being set to $contextSharingMode")
    state.contextSharingModeV2 = contextSharingMode
    this.contextSharingMode.value = contextSharingMode
  }

  override fun isOnboardingCompleted() = isOnboardingCompleted

  override fun setIsOnboardingCompleted(completed: Boolean) {
    // Stores a version number instead of the boolean, so the check against 3 in the constructor
    // and in loadState decides completion.
    val onboardingCompletedVersion = if (completed) 3 else 0
    logger.info("onboardedVersion being set to $onboardingCompletedVersion")
    isOnboardingCompleted().value = completed
    state.onboardedVersion = onboardingCompletedVersion
  }

  override fun getHasAcceptedCurrentTerms() = hasAcceptedCurrentTerms

  override fun setHasAcceptedCurrentTerms(accepted: Boolean) {
    val acceptedTermsVersion = if (accepted) 3 else 0
    logger.info("acceptedTermsVersion being set to $acceptedTermsVersion")
    hasAcceptedCurrentTerms.value = accepted
    state.acceptedTermsVersion = acceptedTermsVersion
  }

  /**
   * super.loadState installs the new State. Every flow is then refreshed from the parameter, so
   * observers see the loaded values without a separate change event.
   */
  override fun loadState(state: State) {
    super.loadState(state)

    contextSharingMode.value = state.contextSharingModeV2 ?: ContextSharingMode.Unknown

    _modelOverrides
      .update {
        // Overrides whose stored id does not convert to a ModelId are left out of the flow but
        // stay in State.
        state.modelOverrides
          .mapNotNull { (key, value) -> value.toModelId()?.let { key to it } }
          .toMap()
          .toPersistentMap()
      }
    isTipsCardVisible().value = state.isTipsCardVisible
    getChatModelId().value = state.chatModelId?.toModelId()
    isOnboardingCompleted().value = state.onboardedVersion >= 3
    hasAcceptedCurrentTerms.value = state.acceptedTermsVersion >= 3
    isPreviewAttachmentEnabled.value = state.isPreviewAttachingEnabled
    newModelsAvailableProviders.value = state.newModelsAvailableProviders.toMap()

    activeModelSet.value = state.currentModelSet?.let(ModelSetId::parseOrNull)
    modelSets.value = state.deserializeModelSets()
  }

  override fun overrideModel(feature: Feature<*>, modelId: ModelId) {
    // An anonymous feature class has no simple name, so the call returns with nothing changed.
    val key = feature::class.simpleName ?: return
    state.modelOverrides[key] = modelId.toModelIdState()
    _modelOverrides.update { it.put(key, modelId) }
  }

  override fun overrideModel(category: FeatureCategory<*>, modelId: ModelId) {
    val key = category::class.simpleName ?: return
    state.modelOverrides[key] = modelId.toModelIdState()
    _modelOverrides.update { it.put(key, modelId) }
  }

  override fun unsetOverride(feature: Feature<*>) {
    val key = feature::class.simpleName ?: return
    state.modelOverrides.remove(key)
    _modelOverrides.update { it.remove(key) }
  }

  override fun unsetOverride(category: FeatureCategory<*>) {
    val key = category::class.simpleName ?: return
    state.modelOverrides.remove(key)
    _modelOverrides.update { it.remove(key) }
  }

  /**
   * The id is stored in its toString form, which loadState reads back through
   * ModelSetId.parseOrNull.
   */
  override fun setCurrentModelSet(modelSetId: ModelSetId) {
    activeModelSet.value = modelSetId
    state.currentModelSet = modelSetId.toString()
  }

  /**
   * Replaces the whole list in both the flow and State, so sets not passed here are removed.
   */
  override fun updateModelSets(modelSets: Collection<ModelSet>) {
    this.modelSets.value = modelSets.toPersistentList()
    state.modelSets.clear()
    state.modelSets.addAll(modelSets.map { State.ModelSetState.toState(it) })
  }

  /**
   * A set is dropped when its id is missing or does not parse. Inside a kept set, a slot entry is
   * dropped when the slot name is not found, the model id does not convert, or no profile id
   * results. For example, a set with one known and one unknown slot is kept with a single model.
   */
  private fun State.deserializeModelSets(): PersistentList<ModelSet> = modelSets.mapNotNull modelSets@ {
    val id = it.id?.let(ModelSetId::parseOrNull) ?: return@modelSets null
    ModelSet(
      name = it.name,
      id = id,
      models = it.models.mapNotNull models@ { (slotName, modelId) ->
        val slot = ModelSlot.find(slotName) ?: return@models null
        val modelIdObj = modelId.toModelId() ?: return@models null
        slot to (modelIdObj.toProfileId() ?: return@models null)
      }.toMap(),
    )
    }.toPersistentList()

  /**
   * Properties delegated to BaseState are serialized by the platform; defaults include onboarding
   * and terms versions of 0 and a visible tips card.
   */
  class State : BaseState() {
    var contextSharingModeV2 by enum<ContextSharingMode>()
    var onboardedVersion by property(0)
    var acceptedTermsVersion by property(0)
    var isPreviewAttachingEnabled by property(false)
    var geminiApiKey by string()

    var chatModelId by property<ModelIdState?>()
    var isTipsCardVisible by property(true)
    var modelOverrides by map<String, ModelIdState>()

    var currentModelSet by string()
    var modelSets by list<ModelSetState>()

    var newModelsAvailableProviders by map<String, Boolean>()
    // ACP config option values chosen per agent, keyed "agentId::configId".
    var acpConfigOptions by map<String, String>()

    // Serializable form of a ModelId, used for the chat model, for overrides and for model set
    // entries.
    class ModelIdState : BaseState() {
      var id by string()
      var providerName by string()
      var groupName by string()
      var isThirdParty by property(false)
    }

    // Serializable form of a ModelSet, with models keyed by slot name.
    class ModelSetState : BaseState() {
      var name by string()
      var models by map<String, ModelIdState>()
      var id by string()

      companion object {
        // Only DirectModel profile ids are written, so other kinds of profile are missing after a
        // save and reload. Keys are slot simple class names, which deserializeModelSets looks up
        // with ModelSlot.find.
        fun toState(modelSet: ModelSet): ModelSetState = ModelSetState().apply {
          name = modelSet.name
          id = modelSet.id.toString()
          modelSet.models.forEach { (slot, modelId) ->
            if (modelId !is ModelProfileId.DirectModel) return@forEach
            models[slot::class.simpleName!!] = modelId.modelId.toModelIdState()
          }
        }
      }
    }
  }
}
