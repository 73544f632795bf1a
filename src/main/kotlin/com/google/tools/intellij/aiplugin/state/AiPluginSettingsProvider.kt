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

/** The code assist settings: the Cloud project chosen for a business tier (CAIC project). */
@Service
@State(name = "AiPluginSettings", storages = [Storage("aiplugin.xml")])
class AiPluginSettingsProvider : SimplePersistentStateComponent<AiPluginSettingsProvider.Settings>(Settings()) {
  private val caicProject = MutableStateFlow<String?>(null)
  val caicProjectSettingState: StateFlow<String?> = caicProject

  fun updateCaicProject(cloudProject: CloudProject) {
    state.caicProjectId = cloudProject.projectId
    caicProject.value = cloudProject.projectId
  }

  override fun loadState(state: Settings) {
    super.loadState(state)
    caicProject.value = state.caicProjectId
  }

  class Settings : BaseState() {
    var caicProjectId by string()
  }

  companion object {
    fun getInstance(): AiPluginSettingsProvider = service()
  }
}
