/*
 * Interfaces for usage telemetry. They cover a session id source, the reporting of model and
 * thinking-level picks, and the agent setup flow's steps, whose events form a sealed hierarchy
 * that each carry an optional agent id.
 */
package com.android.studio.ml.metrics

/** The id of the IDE run that usage events carry. */
interface SessionIdProvider {
  fun getSessionId(): String

  companion object {
    /**
     * A single provider is created with the companion and shared by every caller.
     */
    private val provider: SessionIdProvider = com.android.studio.ml.ClearcutSessionIdProvider()

    /**
     * The JvmName makes Java see this getter as sessionId(), so its JVM signature does not clash
     * with the getSessionId() function below.
     */
    @get:JvmName("sessionId")
    val sessionId: String get() = provider.getSessionId()

    fun getSessionId(): String = provider.getSessionId()
  }
}

/** Reports what the user picks in the chat's pickers. */
interface StudioBotUiTelemetryReporter {
  enum class ModelProfileType { UNKNOWN, DIRECT, ACP_AGENT }

  fun onModelSelected(modelId: String, providerId: String, modelProfileType: ModelProfileType, conversationId: String?)

  fun onThinkingLevelSelected(
    thinkingLevelId: String?,
    isDefault: Boolean,
    modelId: String,
    providerId: String,
    modelProfileType: ModelProfileType,
    conversationId: String?,
  )
}

/** Reports the steps of the agent setup flow. */
interface StudioBotOnboardingTelemetryReporter {
  fun logEvent(event: Event)

  sealed interface Event {
    /** The agent being set up, if one is chosen. */
    val agentId: String?

    enum class Page { AGENT_SELECTION, AGENT_TERMS }

    data class Started(val entryPoint: EntryPoint, override val agentId: String? = null) : Event {
      enum class EntryPoint { ACP_PROMOTION, MODEL_PICKER, BACKGROUND }
    }

    data class Impression(val page: Page, override val agentId: String? = null) : Event

    data class Action(val page: Page, val type: ActionType, override val agentId: String? = null) : Event {
      enum class ActionType { COMPLETED, CANCELLED, SKIPPED }
    }

    data class Completed(override val agentId: String? = null) : Event
  }
}
