/*
 * Lists the models that can serve a feature category or a single feature, and forwards model
 * overrides to the app settings, which keep the user's choices. A feature's list is its category's
 * list narrowed by the feature's own check. Each list is a fresh StateFlow holding the models
 * registered at the moment of the call, and this class never updates it afterwards.
 */
package com.android.studio.ml.bot.features

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Which models can serve each feature category and feature, and the user's choices among them (kept in the app settings). */
@Service(Service.Level.APP)
class ModelManagerV1 {
  /** The registered models of the category's model type. */
  fun getAvailableModels(category: FeatureCategory<*>): StateFlow<List<ModelInfo>> =
    MutableStateFlow(
      ModelApiProvider.getModels().filter { category.modelClass.isInstance(it) }.map { ModelInfo(ModelId.getId(it.config), it.config.modelDisplayName) }
    )

  /** The models of the feature's category that the feature can use. */
  fun getAvailableModels(feature: Feature<*>): StateFlow<List<ModelInfo>> =
    MutableStateFlow(getAvailableModels(feature.category).value.filter { feature.canUseModel(it.modelId) })

  /**
   * The override and unset methods hold no state here; they only delegate to StudioBotAppSettings.
   */
  fun overrideModel(category: FeatureCategory<*>, modelId: ModelId) = StudioBotAppSettings.getInstance().overrideModel(category, modelId)

  fun overrideModel(feature: Feature<*>, modelId: ModelId) = StudioBotAppSettings.getInstance().overrideModel(feature, modelId)

  fun unsetOverride(category: FeatureCategory<*>) = StudioBotAppSettings.getInstance().unsetOverride(category)

  fun unsetOverride(feature: Feature<*>) = StudioBotAppSettings.getInstance().unsetOverride(feature)

  companion object {
    fun getInstance(): ModelManagerV1 = service()
  }
}
