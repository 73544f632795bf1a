/*
 * Defines the usage events of the AI features, mostly as sealed families or plain classes. toProto
 * matches these by class to choose an event kind. Some carry fields, such as the completion
 * aggregates with their HdrHistogram recorders and the onboarding steps. Others only mark that
 * something happened.
 */
package com.android.studio.ml

import com.android.studio.ml.GeminiTelemetryEvent.AgentInfo
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.ContextSharingMode
import kotlin.time.Duration

/** Inline code completion events. */
sealed interface CompletionEvent {
  /** What caused a completion request. */
  enum class Trigger { AUTOMATIC, MANUAL }

  /** The completions of one model, trigger and file type over a period: counts, and histograms of their sizes and times (ms). */
  data class CompletionAggregateEvent(
    val modelId: String,
    val trigger: Trigger,
    val mimeType: com.google.studiobot.datamodel.data.MimeType,
    val completionResponses: Int,
    val completionResponsesWithAllCitations: Int,
    val completionResponsesWithSomeCitations: Int,
    val completionResponsesWithNoCitations: Int,
    val suggestionsPerResponse: org.HdrHistogram.SingleWriterRecorder,
    val completionsShown: Int,
    val completionsAccepted: Int,
    val latencies: org.HdrHistogram.SingleWriterRecorder,
    val durationWhenCompletionNotAccepted: org.HdrHistogram.SingleWriterRecorder,
  ) : CompletionEvent

  /**
   * A failed completion request; it carries no fields.
   */
  class CompletionRequestError : CompletionEvent
}

/** An agent's tool call that the user rolled back. */
class ToolCallRollbackEvent

/** The IDE's AI settings: the context-sharing mode in effect, or a change of it. */
data class ConfigurationEvent(val contextSharingChanged: Boolean? = null, val contextSharingMode: ContextSharingMode? = null)

/** Where the user is allowed to use the AI features. */
class GeolocationEvent

/** Unit test generation events. */
sealed interface StudioUnitTestGenerationEvent {
  /**
   * Records where a test request came from and which mode the user was in.
   */
  data class UnitTestGenerationRequest(val entryPoint: EntryPoint, val userMode: UserMode) : StudioUnitTestGenerationEvent

  enum class EntryPoint { RIGHT_CLICK_MENU, AGENT_WINDOW }

  /**
   * The mode the user was in when asking.
   */
  enum class UserMode { CHAT, FAST, PLANNING }
}

/** The agent setup flow: started from an entry point, each page shown and acted on, and completed. */
sealed interface StudioBotOnboardingEvent {
  /**
   * Every onboarding event carries agent info, which may be null.
   */
  val agentInfo: AgentInfo?

  data class Started(val entryPoint: EntryPoint, override val agentInfo: AgentInfo?) : StudioBotOnboardingEvent {
    // Where the setup flow was opened from.
    enum class EntryPoint { ACP_PROMOTION, MODEL_PICKER, BACKGROUND }
  }

  /**
   * Events of a single page; each one names its page.
   */
  sealed interface Step : StudioBotOnboardingEvent {
    enum class Page { AGENT_SELECTION, AGENT_TERMS }

    /**
     * The page was shown.
     */
    data class Impression(val page: Page, override val agentInfo: AgentInfo?) : Step

    data class Action(val page: Page, val actionType: ActionType, override val agentInfo: AgentInfo?) : Step {
      /**
       * How the user left the page.
       */
      enum class ActionType { COMPLETED, CANCELLED, SKIPPED }
    }
  }

  /**
   * The whole flow ended.
   */
  data class Completed(override val agentInfo: AgentInfo?) : StudioBotOnboardingEvent
}

/** A notification that advertises an AI feature. */
class AdvertiserNotificationEvent

/** A notification the push server sent. */
class ServerPushNotificationEvent

/** The user upgraded their tier, and the place it started from. */
class UserTierUpgradeEvent {
  /**
   * UNKNOWN_UPGRADE_FLOW covers upgrades whose starting place is not known.
   */
  enum class UpgradeFlow { UNKNOWN_UPGRADE_FLOW, EXHAUSTIVE_NOTIFICATION }
}

/** The chat sessions list: listed, or one loaded, with how long it took. */
sealed interface ChatSessionEvent {
  /**
   * Named List, this class hides Kotlin's List inside ChatSessionEvent, so code there must write
   * kotlin.collections.List. count is the number of sessions listed.
   */
  data class List(val responseMode: ResponseMode?, val latency: Duration?, val count: Int) : ChatSessionEvent

  /**
   * One session loaded; the mode and latency may be null.
   */
  data class Load(val responseMode: ResponseMode?, val latency: Duration?) : ChatSessionEvent
}

/** Where a release notes link was clicked. */
enum class ReleaseNotesUrlSource

/** What the model call behind a chat event used. */
class SmlMetadata {
  /**
   * Holds the one shared value for events with no model call.
   */
  companion object {
    /** No model call behind the event. */
    val NONE = SmlMetadata()
  }
}
