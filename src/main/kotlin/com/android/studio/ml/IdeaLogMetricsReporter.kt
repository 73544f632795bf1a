/*
 * Reports every usage event to the IDE log at info level instead of sending it anywhere. Each line
 * is "Usage event: " followed by the event's toString.
 */
package com.android.studio.ml

import com.intellij.openapi.diagnostic.Logger

/** Writes each event to the IDE log: the reporter when no other is registered. */
object IdeaLogMetricsReporter : MetricsReporter {
  /**
   * One logger, named after this object's class.
   */
  private val LOG = Logger.getInstance(IdeaLogMetricsReporter::class.java)

  /**
   * The line shows whatever toString gives. Data classes print their fields; plain classes print
   * only their name and hash.
   */
  private fun log(event: Any) = LOG.info("Usage event: $event")

  /**
   * Every override passes its event on unchanged, so all kinds read the same in the log.
   */
  override fun logCompletionEvent(event: CompletionEvent) = log(event)

  override fun logTransformEvent(event: TransformEvent) = log(event)

  override fun logChatBotEvent(event: ChatBotEvent) = log(event)

  override fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) = log(event)

  override fun logConfigurationEvent(event: ConfigurationEvent) = log(event)

  override fun logAiExcludeEvent(event: AiExcludeEvent) = log(event)

  override fun logGeolocationEvent(event: GeolocationEvent) = log(event)

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) = log(event)

  override fun logModelProviderEvent(event: ModelProviderEvent) = log(event)

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) = log(event)

  override fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) = log(event)

  override fun logRagEvent(event: RagEvent) = log(event)

  override fun logRecentChatsEvent(event: RecentChatsEvent) = log(event)

  override fun logSkillsEvent(event: SkillsEvent) = log(event)

  override fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) = log(event)
}
