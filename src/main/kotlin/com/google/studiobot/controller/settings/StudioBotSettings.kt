/*
 * Declares the application-level settings for model providers and ACP agents, which are read and
 * written through a single service.
 */
package com.google.studiobot.controller.settings

import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

/** The application-wide settings of the AI features. */
interface StudioBotSettings {
  /** For each model provider (by its UUID), whether it has models the user has not seen yet. */
  fun getNewModelsAvailableProviders(): StateFlow<Map<String, Boolean>>

  /**
   * Records, for one provider, the flag that getNewModelsAvailableProviders reports.
   */
  fun setNewModelsAvailable(providerName: String, available: Boolean)

  /** The config option values the user chose for ACP agent [agentId], by option id. */
  fun getAcpConfigOptions(agentId: String): Map<String, String>

  /**
   * Stores one option value, which getAcpConfigOptions then returns under configId.
   */
  fun setAcpConfigOption(agentId: String, configId: String, value: String)

  companion object {
    // The single application service registered for this interface.
    fun getInstance(): StudioBotSettings = service()
  }
}
