package com.google.tools.intellij.aiplugin.state

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** The plug-in's settings in the IntelliJ IDEs: the announcement cards dismissed, and whether next edit predictions are ignored. */
@Service(Service.Level.APP)
@State(name = "AiPluginSettings", storages = [Storage("aiplugin.xml")])
class AiPluginSettingsProvider : SimplePersistentStateComponent<AiPluginSettingsProvider.Settings>(Settings()) {
  class Settings : BaseState() {
    var gemini3AnnouncementDismissed by property(false)
    var gemini31AnnouncementDismissed by property(false)
    var ignoreNextEditPredictions by property(false)
  }

  var gemini3AnnouncementDismissed: Boolean
    get() = state.gemini3AnnouncementDismissed
    set(value) { state.gemini3AnnouncementDismissed = value }

  var gemini31AnnouncementDismissed: Boolean
    get() = state.gemini31AnnouncementDismissed
    set(value) { state.gemini31AnnouncementDismissed = value }

  val ignoreNextEditPredictions: Boolean
    get() = state.ignoreNextEditPredictions

  companion object {
    fun getInstance(): AiPluginSettingsProvider = service()
  }
}
