/*
 * Collects the picker's selected-model flow and copies each emitted model into this entry's UI
 * model, suspending while collection runs.
 */
package com.android.studio.ml.npa.entry

import com.google.studiobot.controller.ModelPickerController

internal suspend fun ImportProjectEntry.collectSelectedModel(
  modelPickerController: ModelPickerController
) {
  modelPickerController.selectedModel.collect { model -> this.uiModel.selectedModel = model }
}
