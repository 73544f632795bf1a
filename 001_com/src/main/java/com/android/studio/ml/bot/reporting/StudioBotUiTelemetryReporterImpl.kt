/*
 * Turns model-picker and thinking-level selections into UiEvent telemetry and sends it through a
 * MetricsReporter taken from the injected supplier on each call. Both handlers follow the same
 * path. They build an envelope from the optional conversation id, resolve the raw model id to the
 * best-matching known model through ModelRegistry, and convert the profile type. Each then logs
 * one UiEvent that fills only its own sub-event.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiTelemetryEvent.EventEnvelope
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent.ModelPickerEvent
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent.ModelProfileType.MODEL_PROFILE_TYPE_ACP_AGENT
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent.ModelProfileType.MODEL_PROFILE_TYPE_DIRECT
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent.ModelProfileType.MODEL_PROFILE_TYPE_UNKNOWN
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent.ThinkingLevelPickerEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.metrics.ModelRegistry
import com.android.studio.ml.metrics.StudioBotUiTelemetryReporter

class StudioBotUiTelemetryReporterImpl(
  private val metricsReporter: () -> MetricsReporter = { MetricsReporter.getInstance() }
) : StudioBotUiTelemetryReporter {

  override fun onModelSelected(
    modelId: String,
    providerId: String,
    modelProfileType: StudioBotUiTelemetryReporter.ModelProfileType,
    conversationId: String?
  ) {
    val eventEnvelope = createEventEnvelope(conversationId)

    // The raw model id is not logged; only the registry's best match is sent, with the provider id
    // exactly as given.
    val knownModel = ModelRegistry.bestMatchingModel(modelId)
    metricsReporter().logGeminiTelemetryEvent(
      UiEvent(
        envelope = eventEnvelope,
        modelPickerEvent = ModelPickerEvent(
          selectedModel = knownModel,
          selectedModelProviderId = providerId,
          modelProfileType = modelProfileType.toGeminiModelProfileType(),
        )
      )
    )
  }

  override fun onThinkingLevelSelected(
    thinkingLevelId: String?,
    isDefault: Boolean,
    modelId: String,
    providerId: String,
    modelProfileType: StudioBotUiTelemetryReporter.ModelProfileType,
    conversationId: String?
  ) {
    val eventEnvelope = createEventEnvelope(conversationId)

    val knownModel = ModelRegistry.bestMatchingModel(modelId)
    // thinkingLevelId may be null and is logged unchanged next to isDefault, so a null id can
    // still be marked as the default choice.
    metricsReporter().logGeminiTelemetryEvent(
      UiEvent(
        envelope = eventEnvelope,
        thinkingLevelPickerEvent = ThinkingLevelPickerEvent(
          selectedThinkingLevelId = thinkingLevelId,
          isDefault = isDefault,
          selectedModel = knownModel,
          selectedModelProviderId = providerId,
          modelProfileType = modelProfileType.toGeminiModelProfileType(),
        )
      )
    )
  }

  // The when is an expression, so it must cover every UNKNOWN, DIRECT and ACP_AGENT case. A new
  // profile type will not compile until it gets a telemetry mapping.
  private fun StudioBotUiTelemetryReporter.ModelProfileType.toGeminiModelProfileType() =
    when (this) {
      StudioBotUiTelemetryReporter.ModelProfileType.UNKNOWN -> MODEL_PROFILE_TYPE_UNKNOWN
      StudioBotUiTelemetryReporter.ModelProfileType.DIRECT -> MODEL_PROFILE_TYPE_DIRECT
      StudioBotUiTelemetryReporter.ModelProfileType.ACP_AGENT -> MODEL_PROFILE_TYPE_ACP_AGENT
    }

  // Null and empty IDs are both logged as "" with no root trajectory, so a missing ID is told
  // apart from a real one (the conversation's id is its root trajectory's).
  private fun createEventEnvelope(conversationId: String?) =
    if (conversationId.isNullOrEmpty()) EventEnvelope(trajectoryId = "")
    else EventEnvelope(trajectoryId = conversationId, rootTrajectoryId = conversationId)
}
