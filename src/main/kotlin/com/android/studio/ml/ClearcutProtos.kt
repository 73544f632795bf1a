/*
 * Turns the plug-in's usage events and some of their values into the IDE's usage-statistics
 * protos. An event's class picks its event kind, and small converters map chat modes and chat
 * sessions. Long values are clamped to Int, so 3_000_000_000 becomes 2147483647 and -3_000_000_000
 * becomes -2147483648.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.AndroidStudioEvent.EventKind
import com.google.wireless.android.sdk.stats.SmlChatBotEvent

/** The usage event of [event]: the kind of its family, with the event's fields. */
internal fun toProto(event: Any): AndroidStudioEvent.Builder {
  // The kind depends only on the event's class. An object of any other class throws
  // IllegalArgumentException naming that class, so each new event family needs its own branch
  // here.
  val kind =
    when (event) {
      is CompletionEvent -> EventKind.SML_COMPLETIONS_EVENT
      is TransformEvent -> EventKind.SML_TRANSFORM_EVENT
      is ChatBotEvent -> EventKind.SML_CHATBOT_EVENT
      is ToolCallRollbackEvent -> EventKind.SML_TOOL_CALL_ROLLBACK_EVENT
      is ConfigurationEvent -> EventKind.SML_CONFIGURATION_EVENT
      is AiExcludeEvent -> EventKind.SML_AI_EXCLUDE_EVENT
      is GeolocationEvent -> EventKind.SML_GEOLOCATION_EVENT
      is StudioUnitTestGenerationEvent -> EventKind.SML_UNIT_TEST_GENERATION_EVENT
      is PromptLibraryEvent -> EventKind.SML_PROMPT_LIBRARY_EVENT
      is ModelProviderEvent -> EventKind.SML_MODEL_PROVIDER_EVENT
      is LocalInferenceEngineEvent -> EventKind.SML_LOCAL_INFERENCE_ENGINE_EVENT
      is GeminiAdvertiserEvent -> EventKind.SML_ADVERTISER_EVENT
      is AdvertiserNotificationEvent -> EventKind.SML_ADVERTISER_NOTIFICATION_EVENT
      is ServerPushNotificationEvent -> EventKind.SML_SERVER_PUSH_NOTIFICATION_EVENT
      is UserTierUpgradeEvent -> EventKind.SML_USER_TIER_UPGRADE_EVENT
      is NextEditPredictionEvent -> EventKind.SML_NEXT_EDIT_PREDICTION_EVENT
      is ChangeReviewEvent -> EventKind.SML_CHANGE_REVIEW_EVENT
      is RagEvent -> EventKind.SML_RAG_EVENT
      is SkillsEvent -> EventKind.SML_SKILLS_EVENT
      is GeminiTelemetryEvent -> EventKind.SML_AGENT_TELEMETRY_EVENT
      is StudioBotOnboardingEvent -> EventKind.SML_ONBOARDING_EVENT
      else -> throw IllegalArgumentException("Not a usage event: ${event.javaClass.name}")
    }
  // The builder is returned unbuilt, so callers can set more fields before building it.
  return AndroidStudioEvent.newBuilder().setKind(kind).setPluginEvent(event)
}

/**
 * Each response mode maps to the chat mode of the same name. The when has no else, so a new mode
 * won't compile until it gets a branch here.
 */
internal fun ResponseMode.toProto(): SmlChatBotEvent.ChatMode =
  when (this) {
    ResponseMode.Chat -> SmlChatBotEvent.ChatMode.CHAT
    ResponseMode.Agent -> SmlChatBotEvent.ChatMode.AGENT
  }

/**
 * Copies only the session's id and its last change time in milliseconds.
 */
internal fun RecentChatsEvent.ChatSession.toProto(): SmlChatBotEvent =
  SmlChatBotEvent.ChatSession.newBuilder().setId(id).setLastModifiedMillis(lastModifiedMillis).build()

/** This value as an Int, Int.MAX_VALUE or Int.MIN_VALUE where it lies beyond them. */
internal fun Long.toClampedInt(): Int = coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
