/*
 * Publishes the models available to consumer Gemini accounts as a StateFlow, rebuilt whenever the
 * user info, fetched server config or quota status changes. Each rebuild turns the config's
 * filtered chat agent experiences into AiCodeModelApi instances wrapped in ModelApiQuotaTracker,
 * or builds a single default model when there are none. Non-consumer users get an Unavailable
 * state. Feedback goes through the telemetry service on the shared coroutine scope.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.metrics.SessionIdProvider
import com.google.gca.aicode.FetchConfigResponse
import com.google.studiobot.agentsdk.models.FeedbackData
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelProfileId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelQuotaState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * [ModelApiProvider] implementation backed by the AI Code API.
 */
internal class AiCodeModelApiProvider(
  private val coroutineScope: CoroutineScope =
    AiCodeCoroutineScopeService.getInstance().coroutineScope,
  geminiUserInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.current() },
  fetchConfigService: () -> AiCodeFetchConfigService = { AiCodeFetchConfigService.getInstance() },
  private val endpoint: () -> AiCodeEndpoint = { AiCodeEndpoint.getInstance() },
  private val sessionIdProvider: () -> String = { SessionIdProvider.sessionId },
  private val quotaService: () -> AiCodeQuotaService = { AiCodeQuotaService.getInstance() },
  private val telemetryService: () -> AiCodeTelemetryService = {
    AiCodeTelemetryService.getInstance()
  },
) : ModelApiProvider {

  override val id: String = ID
  override val name: String = NAME

  /**
   * Model API provider state.
   */
  override val state: StateFlow<ModelApiProviderState> = combineStateIn(
    coroutineScope = coroutineScope,
    flow1 = geminiUserInfoProvider().userInfo,
    flow2 = fetchConfigService().configState,
    flow3 = quotaService().quotaStatus,
  ) { userInfo, configResponse, quotaResponse ->
    getModelApiProviderState(userInfo, configResponse, quotaResponse)
  }

  // Only a consumer account yields models, and all of them are labelled with the same tier name.
  private fun getModelApiProviderState(
    userInfo: GeminiUserInfo?,
    configResponse: FetchConfigResponse?,
    quotaStatus: List<ModelQuotaState>,
  ): ModelApiProviderState {
    return when {
      // The cast below relies on isConsumer() being true only for Consumer instances; a null
      // tierName falls back to DEFAULT_PROVIDER_DISPLAY_NAME.
      GeminiUserInfo.run { userInfo.isConsumer() } -> {
        val tierName = (userInfo as GeminiUserInfo.Consumer).tierName ?: DEFAULT_PROVIDER_DISPLAY_NAME
        val modelApis = chatAgentExperience(tierName, configResponse, quotaStatus)
        ModelApiProviderState(modelApis)
      }

      // Only consumer accounts get models from this provider
      else -> ModelApiProviderState.Unavailable
    }
  }

  // Builds one quota-tracked API per filtered experience; with a null config or no matching
  // experience it returns a single default-model API.
  private fun chatAgentExperience(
    tierName: String,
    configResponse: FetchConfigResponse?,
    quotaStatus: List<ModelQuotaState>,
  ): List<ModelApi> {
    val filteredChatAgentExperiences = configResponse?.filterChatAgentExperiences()
    return if (filteredChatAgentExperiences.isNullOrEmpty()) {
      // The fallback uses the ChatAgentMode experience ID and DEFAULT_MODEL_CONFIG, and passes no
      // quota status.
      listOf(
        ModelApiQuotaTracker(
          delegate = AiCodeModelApi(
            endpoint = endpoint,
            sessionIdProvider = sessionIdProvider,
            inferenceMode = InferenceMode.Experience(AiCodeExperience.ChatAgentMode.id),
            config = { config(DEFAULT_MODEL_CONFIG, tierName) },
          ),
          quotaService = quotaService,
        )
      )
    } else {
      // Quota is matched by model ID. Example: experiences with model IDs a and b give two APIs,
      // and if quotaStatus only holds an entry for a, the second API gets a null quota status.
      filteredChatAgentExperiences.map {
        val modelConfig = it.model.toModelConfig()
        ModelApiQuotaTracker(
          delegate = AiCodeModelApi(
            endpoint = endpoint,
            sessionIdProvider = sessionIdProvider,
            inferenceMode = InferenceMode.Experience(it.name),
            quotaStatus = quotaStatus.find { modelState -> modelState.modelId == modelConfig.id },
            config = { config(modelConfig, tierName) },
          ),
          quotaService = quotaService,
        )
      }
    }
  }

  // Copies the base config with providerDisplayName replaced by the localized tier label, so the
  // base display name is overwritten. It runs whenever the config lambda is invoked, not once per
  // state rebuild.
  fun config(baseConfig: ModelConfig, tierName: String): ModelConfig = baseConfig.copy(
    providerDisplayName = SmlBundle.message(
      messageKey = "sml.studiobot.timeline.query.modelPicker.defaultModelTierName",
      tierName,
    )
  )

  companion object {
    /** Provider ID. */
    const val ID = "com.android.studio.ml.backends.aicode.AiCode"

    /** Provider name. */
    const val NAME = "Gemini"

    // MIME types accepted by both the default and the server-derived configs.
    internal val SUPPORTED_BLOB_TYPES = setOf(
      MimeType.JPEG,
      MimeType.PNG,
      MimeType.WEBP,
      MimeType.HEIF,
      MimeType.HEIC,
      MimeType.MP4,
    )

    const val DEFAULT_PROVIDER_DISPLAY_NAME = "Gemini No-Cost Tier"
    const val DEFAULT_MODEL_ID = "Default"
    const val PROVIDER_CLASS = "AICode"

    // Used when no experience is offered, and as the source of limits that server models omit;
    // 1048576 is 1024 × 1024 input tokens.
    val DEFAULT_MODEL_CONFIG = ModelConfig(
      id = DEFAULT_MODEL_ID,
      providerClass = PROVIDER_CLASS,
      providerDisplayName = DEFAULT_PROVIDER_DISPLAY_NAME,
      modelDisplayName = DEFAULT_MODEL_ID,
      supportedBlobTypes = SUPPORTED_BLOB_TYPES,
      inputTokenLimit = 1048576,
      outputTokenLimit = 65536, // 64K
      usesEnterpriseFlow = false,
      inputTokenAccounting = true,
      outputTokenAccounting = true,
      privateInputTokenAccounting = true,
    )

    // An empty modelId becomes Default, an empty displayName falls back to name, and unset token
    // limits take the defaults; for example, a model without an output limit gets 65536.
    private fun FetchConfigResponse.Model.toModelConfig() = ModelConfig(
      id = modelId.ifEmpty { DEFAULT_MODEL_ID },
      providerClass = PROVIDER_CLASS,
      providerDisplayName = DEFAULT_PROVIDER_DISPLAY_NAME,
      modelDisplayName = displayName.ifEmpty { name },
      supportedBlobTypes = SUPPORTED_BLOB_TYPES,
      inputTokenLimit = if (hasInputTokenLimit()) inputTokenLimit else DEFAULT_MODEL_CONFIG.inputTokenLimit,
      outputTokenLimit = if (hasOutputTokenLimit()) outputTokenLimit else DEFAULT_MODEL_CONFIG.outputTokenLimit,
      usesEnterpriseFlow = false,
      inputTokenAccounting = true,
      outputTokenAccounting = true,
      privateInputTokenAccounting = true,
      thinkingLevels = with(AiCodeTypeEncoderV2) { supportedThinkingLevelsList.toThinkingLevels() },
    )
  }

  override val isFeedbackSupported: Boolean = true

  override fun inferModelSet(): Map<ModelSlot, ModelProfileId>? = super.inferModelSet()

  // Returns at once, and the caller gets no result or error from the upload.
  override fun submitFeedback(data: FeedbackData) {
    coroutineScope.launch {
      telemetryService().submitFeedback(data)
    }
  }
}
