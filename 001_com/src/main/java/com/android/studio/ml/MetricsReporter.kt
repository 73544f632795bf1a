package com.android.studio.ml

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.EventDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.VisibleForTesting

/** Interface for logging various ML Studio IDE events. */
interface MetricsReporter {

  /** Logs completion events. */
  fun logCompletionEvent(event: CompletionEvent)

  /** Logs transform events. */
  fun logTransformEvent(event: TransformEvent)

  /** Logs chat bot events (for SML Chat).*/
  fun logChatBotEvent(event: ChatBotEvent)

  /** Logs rollback tool call events. */
  fun logRollbackToolCallEvent(event: ToolCallRollbackEvent)

  /** Logs configuration events. */
  fun logConfigurationEvent(event: ConfigurationEvent)

  /** Logs AI exclude events. */
  fun logAiExcludeEvent(event: AiExcludeEvent)

  /** Logs geolocation events. */
  fun logGeolocationEvent(event: GeolocationEvent)

  /** Logs generation events (for unit test generation only). */
  fun logUnitTestGenerationEvent(event: StudioUnitTestGenerationEvent) {}

  /** Logs prompt library events. */
  fun logPromptLibraryEvent(event: PromptLibraryEvent)

  /** Logs model provider events. */
  fun logModelProviderEvent(event: ModelProviderEvent)

  /** Logs local inference engine events. */
  fun logLocalInferenceEngineEvent(event: LocalInferenceEngineEvent) {}

  /** Logs when a release notes URL is clicked. */
  fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {}

  /** Logs events for the Gemini advertiser. */
  fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent)

  /** Logs events for advertiser notifications. */
  fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent)

  /** Logs a notification received from the push server. */
  fun logServerPushNotificationEvent(event: ServerPushNotificationEvent) {}

  /** Logs a user tier upgrade event. */
  fun logUserTierUpgradeEvent(event: UserTierUpgradeEvent) {}

  /** Logs chat session events. */
  fun logChatSessionEvent(event: ChatSessionEvent) {}

  /** Logs next edit prediction events. */
  fun logNextEditPredictionEvent(event: NextEditPredictionEvent) {}

  /** Logs change review events. */
  fun logChangeReviewEvent(event: ChangeReviewEvent) {}

  /** Logs RAG events. */
  fun logRagEvent(event: RagEvent)

  /** Logs recent chats events. */
  fun logRecentChatsEvent(event: RecentChatsEvent)

  /** Logs skills events. */
  fun logSkillsEvent(event: SkillsEvent)

  /** Logs Gemini telemetry events. */
  fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent)

  /** Logs Studio Bot onboarding events. */
  fun logStudioBotOnboardingEvent(event: StudioBotOnboardingEvent) {}

  companion object {

    /**
     * Extension Point for registering a custom [MetricsReporter].
     *
     * If no reporter instance is registered, the extension service will fall back to
     * [IdeaLogMetricsReporter] for telemetry.
     */
    val EP_NAME = ExtensionPointName.create<MetricsReporter>("com.android.sml.metricsReporter")

    /**
     * Extension utility service that delegates logging to underlying metrics reporters from the
     * registered EP.
     */
    @Service(Service.Level.APP)
    @VisibleForTesting
    class MulticastMetricsReporter {

      /**
       * Holds the registered metrics reporter as a [MutableStateFlow]. This allows for reactive
       * observation of changes to the reporter instance.
       */
      val metricsReporter: MutableStateFlow<MetricsReporter> =
        EventDispatcher.createMulticaster(MetricsReporter::class.java) {
            // The multicaster forwards every MetricsReporter call to each reporter this block
            // returns, so one call can fan out to several reporters.
            val extensions =
              try {
                // Catching this keeps metrics logging from failing when the extension point is
                // absent; the empty list then falls through to the default below.
                EP_NAME.extensionList
              } catch (ex: IllegalArgumentException) {
                // The extension point doesn't exist.
                emptyList()
              }

            // Never empty, so each event reaches at least IdeaLogMetricsReporter when nothing is
            // registered.
            extensions.ifEmpty { listOf(IdeaLogMetricsReporter) }
          }
          .let { MutableStateFlow(it) }
    }

    /** Returns the registered metrics reporter. */
    fun getInstance(): MetricsReporter {
        val service =
          ApplicationManager.getApplication().getService(MulticastMetricsReporter::class.java)
        // getService returns null if the service is not registered for this application; the class
        // loader and client in the message help tell which lookup failed.
        if (service == null) {
          throw RuntimeException(
            "Cannot find service ${MulticastMetricsReporter::class.java.name} " +
              "(classloader=${MulticastMetricsReporter::class.java.classLoader}, " +
              "client=${ClientId.currentOrNull})"
          )
        }

        // Reads the current value once, so a reporter placed in the flow later is seen only by
        // callers that call getInstance() again.
        return service.metricsReporter.value
      }
  }
}
