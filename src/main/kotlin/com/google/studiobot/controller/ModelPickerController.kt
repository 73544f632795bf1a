package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The models a model picker offers: those of the registered providers. */
@Service(Service.Level.APP)
class ModelSetManager {
  val models: Flow<List<ModelApi>>
    get() = ModelApiProvider.createModelsFlow()

  companion object {
    fun getInstance(): ModelSetManager = service()
  }
}

/** A model picker outside a conversation: the models of [modelSetManagerProvider]'s set, the first picked until the user picks another. */
class ModelPickerController(scope: CoroutineScope, modelSetManagerProvider: () -> ModelSetManager) {
  private val picked = MutableStateFlow<String?>(null)

  val uiState: StateFlow<ModelPickerUiState> =
    combine(modelSetManagerProvider().models, picked, ::toUiState).stateIn(scope, SharingStarted.Eagerly, toUiState(ModelApiProvider.getModels(), null))

  /** The picked model, while it is offered. */
  val selectedModel: ModelApi?
    get() = ModelApiProvider.getModels().firstOrNull { ModelId.getId(it.config).toString() == uiState.value.selectedModelId }

  fun handleEvent(event: ModelPickerEvent) {
    when (event) {
      is ModelPickerEvent.SelectModel -> picked.value = event.modelId
    }
  }

  private fun toUiState(models: List<ModelApi>, pickedId: String?): ModelPickerUiState {
    val items = models.map { ModelPickerUiState.ModelItem(ModelId.getId(it.config).toString(), it.config.modelDisplayName) }
    return ModelPickerUiState(items, pickedId?.takeIf { id -> items.any { it.id == id } } ?: items.firstOrNull()?.id)
  }
}
