package com.android.studio.ml.npa.entry

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, clears the ui model folder selection if it's invalid. */
class ClearInvalidFolderSelectionOnDispose(private val importProjectEntry: ImportProjectEntry) :
    DisposableEffectResult {
  /**
   * Runs when the owning effect leaves composition or its keys change.
   */
  override fun dispose() {
    importProjectEntry.uiModel.clearInvalidFolderSelection()
  }
}
