/*
 * Holds Compose snapshot state for the AI project entry: prompt text, drag-and-drop overlay
 * visibility, tip visibility, selected model and image attachments, so composables that read these
 * properties recompose when they change. Tip visibility starts from an application-level persisted
 * flag, and tipDismissed clears it.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.ide.util.PropertiesComponent

/** State holder for AI Project Entry. */
class AiProjectEntryModel {
  val textFieldState = TextFieldState()

  private val dragAndDropUIState = mutableStateOf(false)

  var isShowingDragAndDropUI: Boolean
    get() = dragAndDropUIState.value
    set(value) {
      dragAndDropUIState.value = value
    }

  /**
   * Shows the tip unless the flag was stored as true; an unset key reads as false, so the tip
   * appears on first use.
   */
  private val tipState =
    mutableStateOf(
      !PropertiesComponent.getInstance().getBoolean("TIP_DISMISSED_PERSISTENCE_FOR_AI_PROJECT_ENTRY_MODEL")
    )

  var isShowingTip: Boolean
    get() = tipState.value
    private set(value) {
      tipState.value = value
    }

  private val selectedModelState = mutableStateOf<ModelApi?>(null)

  var selectedModel: ModelApi?
    get() = selectedModelState.value
    set(modelApi) {
      selectedModelState.value = modelApi
    }

  val imageAttachments = mutableStateListOf<ImageAttachment>()

  /**
   * Persists the dismissal so that models created later start with the tip hidden; the private
   * setter makes this the only way to change isShowingTip.
   */
  fun tipDismissed() {
    PropertiesComponent.getInstance()
      .setValue("TIP_DISMISSED_PERSISTENCE_FOR_AI_PROJECT_ENTRY_MODEL", true)

    isShowingTip = false
  }

  companion object {
    private const val TIP_KEY = "TIP_DISMISSED_PERSISTENCE_FOR_AI_PROJECT_ENTRY_MODEL"
  }
}
