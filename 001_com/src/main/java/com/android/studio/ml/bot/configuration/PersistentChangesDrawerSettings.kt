/*
 * Stores whether editor diffs are enabled, saves it to android_studio_changes_drawer.xml, and
 * mirrors it in a StateFlow for observers. The setter and loadState each update both the saved
 * state and the flow, so collectors see values loaded from disk as well as changes made while
 * running.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Disk-persisted [ChangesDrawerSettings].
 */
@com.intellij.openapi.components.State(
  name = "ChangesDrawerSettings",
  storages = [
    Storage("android_studio_changes_drawer.xml"),
  ],
)
class PersistentChangesDrawerSettings :
  SimplePersistentStateComponent<PersistentChangesDrawerSettings.State>(State()),
  ChangesDrawerSettings {
  /**
   * Starts from the default state (true), and loadState replaces it once saved values are read.
   */
  private val _enableEditorDiffs = MutableStateFlow(state.enableEditorDiffs)
  override val enableEditorDiffs: StateFlow<Boolean> = _enableEditorDiffs

  override fun setEnableEditorDiffs(enabled: Boolean) {
    state.enableEditorDiffs = enabled
    _enableEditorDiffs.value = enabled
  }

  override fun loadState(state: State) {
    super.loadState(state)
    _enableEditorDiffs.value = state.enableEditorDiffs
  }

  class State : BaseState() {
    var enableEditorDiffs by property(true)
  }
}
