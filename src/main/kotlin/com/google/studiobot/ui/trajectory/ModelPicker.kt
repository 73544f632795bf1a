package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Text

/** A drop-down of [state]'s models showing the selected one; a pick goes to [onEvent], then [onRequestTextFocus] returns focus to the text. */
@Composable
fun ModelPicker(
  state: ModelPickerUiState,
  onRequestTextFocus: (() -> Unit)?,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onEvent: (ModelPickerEvent) -> Unit,
) {
  if (state.models.isEmpty()) return
  Dropdown(
    modifier = modifier,
    enabled = enabled,
    menuContent = {
      state.models.forEach { model ->
        selectableItem(selected = model.id == state.selectedModelId, onClick = { onEvent(ModelPickerEvent.SelectModel(model.id)); onRequestTextFocus?.invoke() }) {
          Text(model.displayName)
        }
      }
    },
  ) {
    Text(state.currentModelLabel ?: state.models.first().displayName)
  }
}
