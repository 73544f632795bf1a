package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.trajectory.ModelPicker
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
private fun ActionsRow(modelPickerUiState: ModelPickerUiState, onEvent: (AiRightPanelEvent) -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Keyed on onEvent so the click lambda is rebuilt only when the caller passes a new
        // handler, avoiding needless recomposition of the button.
        ActionButton(onClick = remember(onEvent) {{ onEvent(AiRightPanelEvent.AttachImage) }}) {
            Icon(key = AllIconsKeys.General.Add, contentDescription = "Attach")
        }
        // Takes all leftover width, pushing the model picker to the far end of the row.
        Spacer(modifier = Modifier.weight(1.0f))

        // ModelPicker events are translated into AiRightPanelEvent values, carrying the current
        // model along so the handler knows what was selected before a refresh or switch.
        ModelPicker(modelPickerUiState, null, onEvent = remember(onEvent) {{ event -> when (event) {
            is ModelPickerEvent.Refresh -> { onEvent(AiRightPanelEvent.RefreshModels(event.currentModel)) }
            is ModelPickerEvent.SelectModel -> { onEvent(AiRightPanelEvent.SelectModel(event.id, event.currentModel)) }
        } }})
    }
}


@Composable
private fun PromptButtons(
    modifier: Modifier = Modifier,
    onPromptClicked: (PromptData) -> Unit,
) {
    // Read once per composition entry; later recompositions reuse the same list.
    val prompts = remember { npaExamplePrompts }

    // Fixed width makes the chips wrap into centered lines instead of spreading across the panel.
    FlowRow(
        modifier = modifier.width(450.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        prompts.forEach { PromptButton(prompt = it, onPromptClicked = onPromptClicked) }
    }
}

@Composable
private fun PromptButton(
    prompt: PromptData,
    onPromptClicked: (PromptData) -> Unit,
) {
    Chip(
        style = rememberChipStyle(),
        onClick = remember(prompt, onPromptClicked) {{ onPromptClicked(prompt) }}
    ) {
        Text(prompt.action)
    }
}
