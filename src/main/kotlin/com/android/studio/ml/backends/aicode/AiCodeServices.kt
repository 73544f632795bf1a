/*
 * Holds application-level state built from the backend for consumer accounts. The config service
 * turns every change of the signed-in user into a fetch, or into null for non-consumers, and
 * exposes the latest result. The quota service keeps the per-model quota list and refreshes it
 * when the user changes (once start is called) and after each request. Both run their work in a
 * scope the platform supplies, on the IO dispatcher, and turn backend failures into log warnings.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.GeminiUserInfo.Companion.isConsumer
import com.android.studio.ml.GeminiUserInfoProvider
import com.google.gca.aicode.FetchConfigRequest
import com.google.gca.aicode.FetchConfigResponse
import com.google.gca.aicode.RetrieveUserQuotaRequest
import com.google.studiobot.datamodel.models.ModelQuotaState
import com.google.studiobot.datamodel.models.QuotaUpgradeState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The AI Code backend's experiences. */
enum class AiCodeExperience(val id: String) {
  /**
   * These ids are matched as name prefixes, not as exact names.
   */
  ChatAgentMode("chat_agent"),
  NextEditPrediction("next_edit_prediction"),
}

/** The scope the AI Code backend's work runs in, for as long as the application. */
@Service(Service.Level.APP)
class AiCodeCoroutineScopeService(val coroutineScope: CoroutineScope) {
  companion object {
    fun getInstance(): AiCodeCoroutineScopeService = service()
  }
}

/** The backend's configuration (its experiences and their models), fetched when a consumer signs in; null otherwise. */
@Service(Service.Level.APP)
class AiCodeFetchConfigService(scope: CoroutineScope) {
  /**
   * Starts when the service is created. It is null until the first fetch ends, for non-consumers,
   * and after a failed fetch. User changes are handled one at a time, so a slow fetch delays the
   * next one.
   */
  val configState: StateFlow<FetchConfigResponse?> =
    GeminiUserInfoProvider.current().userInfo
      .map { userInfo -> if (userInfo.isConsumer()) fetchConfig() else null }
      .stateIn(scope, SharingStarted.Eagerly, null)

  private suspend fun fetchConfig(): FetchConfigResponse? = withContext(Dispatchers.IO) {
    try {
      AiCodeEndpoint.getInstance().aiCodeService.fetchConfig(FetchConfigRequest.getDefaultInstance())
    } catch (e: Exception) {
      thisLogger().warn("Failed to fetch the AI Code config", e)
      null
    }
  }

  companion object {
    fun getInstance(): AiCodeFetchConfigService = service()
  }
}

/** The config's chat-agent experiences, one per model. */
fun FetchConfigResponse.filterChatAgentExperiences(): List<FetchConfigResponse.Experience> =
  experiencesList.filter { it.name.startsWith(AiCodeExperience.ChatAgentMode.id) && it.hasModel() }

/** The consumer's quota on each model, asked again after each request. */
@Service(Service.Level.APP)
class AiCodeQuotaService(private val scope: CoroutineScope) {
  private val state = MutableStateFlow<List<ModelQuotaState>>(emptyList())
  val quotaStatus: StateFlow<List<ModelQuotaState>> = state

  /** Follows the signed-in user: their quota, or none. */
  fun start() {
    scope.launch { GeminiUserInfoProvider.current().userInfo.collect { refresh() } }
  }

  fun updateQuotaOnRequest() {
    // The caller does not wait, and overlapping refreshes each write state when they finish.
    scope.launch { refresh() }
  }

  private suspend fun refresh() = withContext(Dispatchers.IO) {
    // Non-consumers get an empty list, which also clears an earlier user's quota.
    if (!GeminiUserInfoProvider.current().userInfo.value.isConsumer()) {
      state.value = emptyList()
      return@withContext
    }
    try {
      // A failure here keeps the last list. A bucket without a reset time gets null; otherwise its
      // seconds and nanos become an Instant.
      state.value = AiCodeEndpoint.getInstance().aiCodeService.retrieveUserQuota(RetrieveUserQuotaRequest.getDefaultInstance())
        .bucketsList.map { bucket ->
          ModelQuotaState(
            modelId = bucket.modelId,
            remainingFraction = bucket.remainingFraction,
            resetTime = if (bucket.hasResetTime()) Instant.ofEpochSecond(bucket.resetTime.seconds, bucket.resetTime.nanos.toLong()) else null,
            upgradeState = QuotaUpgradeState(warningMessage = bucket.warningMessage, errorMessage = bucket.errorMessage),
          )
        }
    } catch (e: Exception) {
      thisLogger().warn("Failed to retrieve the quota", e)
    }
  }

  companion object {
    fun getInstance(): AiCodeQuotaService = service()
  }
}
