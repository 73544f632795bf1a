/*
 * Mirrors the model picker's selected model, possibly null, into the import entry's UI model.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.datamodel.models.ModelApi

@Composable
internal fun ImportProjectEntry.CollectSelectedModel(modelPickerController: ModelPickerController) {
  // Keyed on Unit, so it collects once for the composable's lifetime.
  LaunchedEffect(Unit) {
    modelPickerController.selectedModel.collect { model: ModelApi? -> uiModel.selectedModel = model }
  }
}
