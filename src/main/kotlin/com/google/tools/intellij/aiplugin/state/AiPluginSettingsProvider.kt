/*
 * Keeps the plug-in's user settings in aiplugin.xml through IntelliJ's persistent state component.
 * It mirrors the chosen Cloud project ID into a StateFlow so that watchers learn of changes. The
 * two paths that write the ID keep the stored value and the flow in step: updateCaicProject for a
 * user's choice, and loadState when the saved settings are read.
 */
package com.google.tools.intellij.aiplugin.state

import com.google.cloud.tools.intellij.project.CloudProject
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The plug-in's settings in the IntelliJ IDEs: the announcement cards dismissed, whether next edit predictions are ignored,
 * and the Cloud project chosen for a business tier (CAIC project).
 */
@Service(Service.Level.APP)
@State(name = "AiPluginSettings", storages = [Storage("aiplugin.xml")])
class AiPluginSettingsProvider : SimplePersistentStateComponent<AiPluginSettingsProvider.Settings>(Settings()) {
  class Settings : BaseState() {
    var gemini3AnnouncementDismissed by property(false)
    var gemini31AnnouncementDismissed by property(false)
    var ignoreNextEditPredictions by property(false)
    var caicProjectId by string()
  }

  /**
   * Starts as null and holds an ID only after loadState runs or a project is chosen. Changing the
   * persisted state alone never notifies its collectors.
   */
  private val caicProject = MutableStateFlow<String?>(null)
  val caicProjectSettingState: StateFlow<String?> = caicProject

  var gemini3AnnouncementDismissed: Boolean
    get() = state.gemini3AnnouncementDismissed
    set(value) { state.gemini3AnnouncementDismissed = value }

  var gemini31AnnouncementDismissed: Boolean
    get() = state.gemini31AnnouncementDismissed
    set(value) { state.gemini31AnnouncementDismissed = value }

  /**
   * Read-only here; no member of this class sets it.
   */
  val ignoreNextEditPredictions: Boolean
    get() = state.ignoreNextEditPredictions

  fun updateCaicProject(cloudProject: CloudProject) {
    // The state is written before the flow, so a collector reacting to the new value already finds
    // it persisted.
    state.caicProjectId = cloudProject.projectId
    caicProject.value = cloudProject.projectId
  }

  override fun loadState(state: Settings) {
    super.loadState(state)
    // Without this line the flow would stay null after the settings are loaded, even though a
    // project ID was saved.
    caicProject.value = state.caicProjectId
  }

  companion object {
    fun getInstance(): AiPluginSettingsProvider = service()
  }
}
