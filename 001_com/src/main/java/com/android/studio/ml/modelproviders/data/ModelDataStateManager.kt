package com.android.studio.ml.modelproviders.data

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.service

/** Holds the global Model Provider data. */
interface ModelDataStateManager {

  class ProviderDetailsState : BaseState() {
    /**
     * Backed by BaseState so list changes are tracked for persistence.
     */
    var providerDetails by list<ProviderDetails>()
  }

  fun loadState(): List<ProviderDetails>

  /**
   * Saves the provided Model Provider details.
   *
   * @param providerDetails The data to be stored.
   */
  fun saveState(providerDetails: List<ProviderDetails>)

  companion object {
    // Resolved from the application service container, so callers share one instance.
    fun getInstance(): ModelDataStateManager = service()
  }
}
