/*
 * Drives a model picker outside any conversation. The offered models come as a flow from the model
 * set manager. Combined with the picked id, they give the UI state, which keeps the picked id only
 * while its model is offered and otherwise selects the first. selectedModel maps the shown id back
 * to a ModelApi. modelPickerEffect writes the shown id back to the shared selection.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.settings.StudioBotSettings
import com.intellij.openapi.project.Project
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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The models a model picker offers: those of the registered providers. */
@Service(Service.Level.APP)
class ModelSetManager {
  /**
   * A new flow from the providers on each read.
   */
  val models: Flow<List<ModelApi>>
    get() = ModelApiProvider.createModelsFlow()

  companion object {
    fun getInstance(): ModelSetManager = service()
  }
}

/** Keeps a model picker's selection outside any conversation, starting at [initialModelId]. */
class LocalSelectionHandler(initialModelId: String?) {
  /**
   * The controller reads and writes this flow. Two controllers given the same handler share one
   * selection.
   */
  val selectedModelId = MutableStateFlow(initialModelId)
}

/**
 * A model picker outside a conversation: the models of [modelSetManagerProvider]'s set (those of [providers]), the one
 * [selectionHandler] holds picked, else the first, until the user picks another.
 */
class ModelPickerController(
  scope: CoroutineScope,
  modelSetManagerProvider: () -> ModelSetManager,
  project: Project? = null,
  private val selectionHandler: LocalSelectionHandler = LocalSelectionHandler(null),
  settingsProvider: () -> StudioBotSettings = { StudioBotSettings.getInstance() },
  private val providers: List<ModelApiProvider> = ModelApiProvider.EP_NAME.extensionList,
  isStandalone: Boolean = false,
  modelSlot: ModelSlot = ModelSlot.Chat,
) {
  private val picked = selectionHandler.selectedModelId

  // Shared eagerly, starting from a state computed from the providers' current models, so uiState
  // has a value before the models flow emits.
  val uiState: StateFlow<ModelPickerUiState> =
    combine(modelSetManagerProvider().models, picked, ::toUiState).stateIn(scope, SharingStarted.Eagerly, toUiState(offered(), picked.value))

  /** The picked model, while it is offered. */
  val selectedModel: StateFlow<ModelApi?> =
    uiState.map { state -> offered().firstOrNull { ModelId.getId(it.config).toString() == state.selectedModelId } }
      .stateIn(scope, SharingStarted.Eagerly, null)

  // Picking only sets the id. uiState recomputes, and an id that is not offered falls back to the
  // first model.
  fun handleEvent(event: ModelPickerEvent) {
    when (event) {
      is ModelPickerEvent.SelectModel -> picked.value = event.modelId
    }
  }

  /** Keeps the selection handler on the shown selection (the first model until the user picks one) while [scope] runs. */
  fun modelPickerEffect(scope: CoroutineScope) {
    // Makes the fallback stick: with models A and B and nothing picked, the state shows A and
    // picked becomes A. With no models the id is null and nothing is written.
    scope.launch { uiState.collect { state -> state.selectedModelId?.let { picked.value = it } } }
  }

  // Reads the providers' current states directly, not through the models flow.
  private fun offered(): List<ModelApi> = providers.flatMap { it.state.value.models }

  private fun toUiState(models: List<ModelApi>, pickedId: String?): ModelPickerUiState {
    val items = models.map { ModelPickerUiState.ModelItem(ModelId.getId(it.config).toString(), it.config.modelDisplayName) }
    // Keeps the picked id if some item has it. Otherwise it takes the first item's id, or null for
    // an empty list.
    return ModelPickerUiState(items, pickedId?.takeIf { id -> items.any { it.id == id } } ?: items.firstOrNull()?.id)
  }
}
