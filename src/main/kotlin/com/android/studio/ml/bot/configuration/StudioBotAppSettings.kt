/*
 * Declares the Android IDE's AI settings on top of the shared StudioBotSettings, and converts
 * model ids to and from their saved ModelIdState form. Most settings are read as state flows and
 * changed through setters. getInstance casts the shared StudioBotSettings instance, so that
 * instance must implement this interface.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.configuration.StudioBotAppSettingsImpl.State.ModelIdState
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.FeatureCategory
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.controller.settings.StudioBotSettings
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the project's code may be sent to models along with a query. */
enum class ContextSharingMode { Unknown, AlwaysShare, AskPerProject, NeverShare }

/** The Android IDE's settings of the AI features: models, onboarding, terms and context sharing. */
interface StudioBotAppSettings : StudioBotSettings {
  /** Models chosen for features or categories, by the class name of the feature or category. */
  val modelOverrides: StateFlow<PersistentMap<String, ModelId>>

  /**
   * Mutable, so holders can write it directly as well as through setCurrentModelSet.
   */
  val activeModelSet: MutableStateFlow<ModelSetId?>

  val modelSets: MutableStateFlow<PersistentList<ModelSet>>

  fun isPreviewAttachmentEnabled(): StateFlow<Boolean>

  fun setIsPreviewAttachmentEnabled(enabled: Boolean)

  fun isTipsCardVisible(): StateFlow<Boolean>

  fun hideTipsCard()

  fun getChatModelId(): StateFlow<ModelId?>

  fun setChatModelId(modelId: ModelId)

  fun getContextSharingMode(): StateFlow<ContextSharingMode>

  fun getStoredContextSharingMode(): ContextSharingMode

  fun setContextSharingMode(contextSharingMode: ContextSharingMode)

  fun isOnboardingCompleted(): StateFlow<Boolean>

  fun setIsOnboardingCompleted(completed: Boolean)

  fun getHasAcceptedCurrentTerms(): StateFlow<Boolean>

  fun setHasAcceptedCurrentTerms(accepted: Boolean)

  fun overrideModel(feature: Feature<*>, modelId: ModelId)

  fun overrideModel(category: FeatureCategory<*>, modelId: ModelId)

  fun unsetOverride(feature: Feature<*>)

  fun unsetOverride(category: FeatureCategory<*>)

  fun setCurrentModelSet(modelSetId: ModelSetId)

  fun updateModelSets(modelSets: Collection<ModelSet>)

  companion object {
    fun getInstance(): StudioBotAppSettings = StudioBotSettings.getInstance() as StudioBotAppSettings
  }
}

/** The saved form of a model id. */
internal fun ModelId.toModelIdState(): ModelIdState =
  ModelIdState().also { state ->
    state.providerName = providerClass
    // A Default id saves only its provider; a Custom id also saves its id, group and third-party
    // flag.
    when (this) {
      is ModelId.Default -> {}
      is ModelId.Custom -> {
        state.id = id
        state.groupName = groupName
        state.isThirdParty = isThirdParty
      }
    }
  }

/** The model id a saved form names, or null if it names none. */
internal fun ModelIdState.toModelId(): ModelId? {
  // Reverses the saved form: no provider gives null, a provider without an id gives Default, and
  // both give Custom; for example, provider P with id m restores Custom(m, P, …).
  val providerClass = providerName ?: return null
  val modelId = id ?: return ModelId.Default(providerClass)
  return ModelId.Custom(modelId, providerClass, groupName = groupName, isThirdParty = isThirdParty)
}
