/*
 * Keeps provider details in an application-level XML state, through the results of copy() on load
 * and save.
 */
package com.android.studio.ml.modelproviders.data

import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * Keeps the model providers in the application's settings. Providers saved before [ProviderDetails]
 * had providerData keep their settings in remoteData or localData; they are moved on load.
 */
@State(name = "ModelProviders", storages = [Storage("studiobot-model-providers.xml")])
class ModelDataStateManagerImpl :
  SimplePersistentStateComponent<ModelDataStateManager.ProviderDetailsState>(ModelDataStateManager.ProviderDetailsState()),
  ModelDataStateManager {

  @Suppress("DEPRECATION")
  override fun loadState(): List<ProviderDetails> =
    state.providerDetails.map { provider ->
      provider.copy().also {
        // An entry saved before providerData existed takes remoteData, or else localData. Both old
        // fields are then cleared on the returned object.
        if (it.providerData == null) it.providerData = it.remoteData ?: it.localData
        it.remoteData = null
        it.localData = null
      }
    }

  override fun saveState(providerDetails: List<ProviderDetails>) {
    // Each provider's apply runs before copying, so the stored entries hold applied values.
    providerDetails.forEach { it.apply() }
    state.providerDetails = providerDetails.map { it.copy() }.toMutableList()
  }
}
