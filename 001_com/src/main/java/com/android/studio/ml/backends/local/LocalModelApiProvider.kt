/*
 * Builds the list of model APIs for locally hosted providers and keeps it in a state flow that is
 * recomputed each time the settings notification flow emits. computeState reads the saved provider
 * data and keeps the LOCAL entries that carry local settings. It wraps each enabled model in an
 * OpenAiModelApi that uses a client cached per port. close shuts down only the cached clients that
 * were actually created.
 */
package com.android.studio.ml.backends.local

import com.android.studio.ml.backends.openai.OpenAiModelApi
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.util.applicationScope
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.openai.client.OpenAIClientAsync
import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class LocalModelApiProvider(
  coroutineScope: CoroutineScope = applicationScope,
  studioBotSettingsNotificationService: () -> StudioBotSettingsNotificationService = {
    StudioBotSettingsNotificationService.getInstance()
  },
  private val modelDataStateManager: () -> ModelDataStateManager = { ModelDataStateManager.getInstance() },
) : ModelApiProvider, Closeable {
  override val id: String = ID
  override val name: String = NAME

  // Keyed by port, each value is a Lazy, so a client is built only when first used. Entries expire
  // after five idle minutes, at most ten are kept, and soft values may be dropped by the garbage
  // collector, so a later lookup can create a new client for the same port.
  internal val chatClientCache: LoadingCache<Int, Lazy<OpenAIClientAsync>> = CacheBuilder.newBuilder()
    .expireAfterAccess(5, TimeUnit.MINUTES)
    .maximumSize(10)
    .softValues()
    .build(CacheLoader.from(LocalModelApiBuilder::openAiClient))

  /** Recomputes the available models whenever the settings notifications fire. */
  override val state: StateFlow<ModelApiProviderState> =
    studioBotSettingsNotificationService().notificationsFlow(null)
      .map { computeState() }
      .stateIn(coroutineScope, SharingStarted.Eagerly, computeState())

  fun computeState(): ModelApiProviderState {
    val providerDataList = modelDataStateManager().loadState().filter { it.providerType == ProviderType.LOCAL }
    val models = buildList {
      providerDataList.forEach { provider ->
        val providerSettings = provider.providerData as? ProviderData.LocalProviderData
        // Providers whose data is not local settings are skipped instead of failing the whole
        // list.
        if (providerSettings == null) {
          return@forEach
        }
        val port = providerSettings.port.toInt()
        // Models on the same port share one cached entry; two enabled models on port 8080 get the
        // same client.
        val client = chatClientCache[port]
        provider.modelList.forEach {
          if (!it.enabled) {
            return@forEach
          }
          val modelConfig = LocalModelApiBuilder.toModelConfig(provider.providerUUID, it)
          add(OpenAiModelApi(
            client,
            modelConfig,
            "URL: http://localhost:$port/v1"))
        }
      }
    }
    return ModelApiProviderState(models)
  }

  override fun close() {
    chatClientCache.asMap().values.forEach { client ->
      try {
        // Closing only initialized clients avoids creating a client just to close it.
        if (client.isInitialized()) {
          client.value.close()
        }
      } catch (_: Exception) {
      }
    }
  }

  companion object {
    const val ID: String = "com.android.studio.ml.backends.local.Local"
    const val NAME: String = "Local"
  }
}
