/*
 * Test double for MetricsReporter that records only transform events, in call order, and drops
 * every other event type through empty overrides. A test runs the code under test against this
 * reporter, then reads receivedTransformEvents to check what was logged.
 */
package com.android.studio.ml

import org.jetbrains.annotations.TestOnly

/**
 * Fake implementation of [MetricsReporter] that can be used for testing. This class provides access
 * to methods that can be used to assert the logged events.
 */
@TestOnly
@Deprecated(message = "Use com.android.studio.ml.testing.FakeMetricsReporter")
class FakeMetricsReporter : MetricsReporter {
  /**
   * Nothing in this class clears the list, so each instance keeps every event for its whole
   * lifetime. Use a new instance per test to keep assertions separate.
   */
  private val mutableReceivedTransformEvents = mutableListOf<TransformEvent>()

  /**
   * Returns the backing list itself as a read-only type rather than a copy, so a reference taken
   * earlier also shows later additions.
   */
  val receivedTransformEvents: List<TransformEvent>
    get() = mutableReceivedTransformEvents

  /**
   * Ignored, like the other empty overrides below; these calls leave nothing to assert on.
   */
  override fun logCompletionEvent(event: CompletionEvent) {}

  override fun logTransformEvent(event: TransformEvent) {
    mutableReceivedTransformEvents.add(event)
  }

  override fun logChatBotEvent(event: ChatBotEvent) {}

  override fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) {}

  override fun logConfigurationEvent(event: ConfigurationEvent) {}

  override fun logAiExcludeEvent(event: AiExcludeEvent) {}

  override fun logGeolocationEvent(event: GeolocationEvent) {}

  override fun logUnitTestGenerationEvent(event: StudioUnitTestGenerationEvent) {}

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {}

  override fun logModelProviderEvent(event: ModelProviderEvent) {}

  override fun logLocalInferenceEngineEvent(event: LocalInferenceEngineEvent) {}

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {}

  override fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) {}

  override fun logNextEditPredictionEvent(event: NextEditPredictionEvent) {}

  override fun logRagEvent(event: RagEvent) {}

  override fun logRecentChatsEvent(event: RecentChatsEvent) {}

  override fun logSkillsEvent(event: SkillsEvent) {}

  override fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) {}
}
