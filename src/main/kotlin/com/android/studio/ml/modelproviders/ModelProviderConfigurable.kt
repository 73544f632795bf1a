/*
 * Opens the model providers settings dialog for a project, or for none. OpenProviderSettings names
 * either a remote API schema or a provider type.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** Which kind of model provider the user is setting up when the settings page opens. */
sealed interface OpenProviderSettings {
  data class WithRemoteApiSchema(val apiSchema: ProviderData.RemoteProviderData.ApiSchema) : OpenProviderSettings

  data class WithProviderType(val providerType: ProviderType) : OpenProviderSettings
}

/** Opens the model provider settings page, where the user adds the provider [settings] names. */
object ModelProviderConfigurable {
  fun openSettings(project: Project?, settings: OpenProviderSettings) {
    // The dialog is found by its localized title, which is the same message ModelsConfigurable
    // returns as its display name, so the two must stay equal.
    ShowSettingsUtil.getInstance().showSettingsDialog(project, SmlBundle.message("sml.studiobot.settings.modelProviders.title"))
  }
}
