package com.android.studio.ml.modelproviders.background

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.google.studiobot.controller.settings.StudioBotSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

/**
 * Background service that periodically refreshes the remote model lists for all configured
 * providers, first shortly after startup and then with a 24-hour delay after each refresh.
 */
@Service(Service.Level.APP)
internal class ModelProviderAutoRefreshService(
  private val scope: CoroutineScope,
  private val modelDataStateManager: () -> ModelDataStateManager,
  private val appSettings: () -> StudioBotSettings,
) {

  // Secondary constructor for IntelliJ Service Injection (Production)
  constructor(scope: CoroutineScope) : this(scope, { ModelDataStateManager.getInstance() }, { StudioBotSettings.getInstance() })

  private val isScheduled = AtomicBoolean(false)

  /**
   * Schedules the background model refresh task.
   * This method is idempotent; repeated calls will be ignored after the first.
   */
  fun schedule() {
    // Only the first caller flips the flag; every later call returns here, so at most one refresh
    // loop runs.
    if (!isScheduled.compareAndSet(false, true)) {
      logger.info("Auto-refresh already scheduled. Skipping.")
      return
    }

    scope.launch {
      // The first refresh waits five minutes after scheduling, then repeats.
      delay(REFRESH_MODELS_DELAY_MINUTES.minutes)
      while (true) {
        try {
          logger.info("Starting background model refresh.")
          refreshModels()
        } catch (e: Exception) {
          logger.warn("Model refresh failed", e)
        }
        logger.info("Model refresh completed.")
        // The next run waits one day after the previous one finishes, so a failed or slow refresh
        // still keeps the daily spacing.
        delay(1.days)
      }
    }
  }

  internal suspend fun refreshModels() {
    val providers = modelDataStateManager().loadState().toMutableList()

    providers.forEach { provider ->
      val config =
        ModelProviderSettingsConfiguration.modelProviderSettingsConfigurationForProviderType(provider.providerType) ?: return@forEach
      // Providers with no settings configuration, or whose configuration declines a refresh, keep
      // their list unchanged.
      if (config.shouldRefreshModels(provider)) {
        val result = config.fetchModels(provider)
        if (result.isSuccess) {
          val fetchedModels = result.getOrThrow()
          val existingModelsById = provider.modelList.associateBy { it.identifier }
          val hasNewModels = fetchedModels.any { it.identifier !in existingModelsById }

          // The list is rewritten only when the fetch holds an identifier not already known;
          // removals alone leave it as is.
          if (hasNewModels) {
            // Existing models that are no longer in the fetched list are kept at the end
            val fetchedIdentifiers = fetchedModels.map { it.identifier }.toSet()
            val orphanedModels = provider.modelList.filter { it.identifier !in fetchedIdentifiers }

            // Fetched order is used, but known models keep their existing entries. For existing
            // [a, b] and fetched [b, c], the result is [b (existing), c, a].
            val updatedList = fetchedModels.map { fetched ->
              existingModelsById[fetched.identifier] ?: fetched
            } + orphanedModels

            // Changes the provider object inside the loaded list, so saving that list includes
            // this change.
            provider.modelList.clear()
            provider.modelList.addAll(updatedList)

            // Save the merged list to the application state
            modelDataStateManager().saveState(providers)

            // Flags the provider by UUID so settings can show that new models are available.
            appSettings().setNewModelsAvailable(provider.providerUUID, true)
          }
        }
        result.exceptionOrNull()?.let { exception ->
          logger.warn("Failed to fetch models in background for ${provider.description}", exception)
        }
      }
    }
  }

  companion object {
    private val logger = thisLogger()

    private const val REFRESH_MODELS_DELAY_MINUTES = 5L

    fun getInstance(): ModelProviderAutoRefreshService = service()
  }
}
