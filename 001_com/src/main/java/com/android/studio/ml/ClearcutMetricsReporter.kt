/*
 * Turns each kind of IDE assistant metric event into an analytics proto and hands it to
 * UsageTracker. Nearly every log method follows one path: an exhaustive when over the event's
 * sealed subtypes smart-casts the event, which selects the matching toProto overload, and the
 * result goes straight to UsageTracker.log. The class holds no state of its own, so its methods
 * need no call order. Only the chat session and recent chats methods build their
 * AndroidStudioEvent here, wrapping it as an SML_CHATBOT_EVENT. A few cases return early without
 * logging.
 */
package com.android.studio.ml

import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SmlChatBotEvent

/**
 * Reports metric events through [UsageTracker].
 */
class ClearcutMetricsReporter : MetricsReporter {
  override fun logCompletionEvent(event: CompletionEvent) {
    // The when is used as a value, so Kotlin requires a branch for every subtype of
    // CompletionEvent. Adding a subtype fails to compile until a branch is written here.
    val eventBuilder = when (event) {
      is CompletionEvent.CompletionAggregateEvent -> toProto(event)
      is CompletionEvent.CompletionRequestError -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  /**
   * Each of the six transform subtypes maps one-to-one to a toProto overload. The smart cast in
   * each branch makes the specific overload apply rather than one taking the base type.
   */
  override fun logTransformEvent(event: TransformEvent) {
    val eventBuilder = when (event) {
      is TransformEvent.Request -> toProto(event)
      is TransformEvent.ErrorResponse -> toProto(event)
      is TransformEvent.SuccessResponse -> toProto(event)
      is TransformEvent.TransformShown -> toProto(event)
      is TransformEvent.TransformAccepted -> toProto(event)
      is TransformEvent.TransformRejected -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  /**
   * Rollback tool call events have a single shape, so no dispatch happens before logging.
   */
  override fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    // FolderContextEvent is the only subtype here that logs nothing. Its branch returns from the
    // method, and because return has type Nothing the when still yields a builder for every other
    // branch.
    val eventBuilder = when (event) {
      is ChatBotEvent.UserFeedback -> toProto(event)
      is ChatBotEvent.BotResponse -> toProto(event)
      is ChatBotEvent.BotResponseError -> toProto(event)
      is ChatBotEvent.ActionInvoked -> toProto(event)
      is ChatBotEvent.ActionResult -> toProto(event)
      is ChatBotEvent.ParseResult -> toProto(event)
      is ChatBotEvent.BotInvoked -> toProto(event)
      is ChatBotEvent.DependencySuggestion -> toProto(event)
      is ChatBotEvent.QueryBoxEvent -> toProto(event)
      is ChatBotEvent.ContextDrawerEvent -> toProto(event)
      is ChatBotEvent.FolderContextEvent -> return // This event is not logged
      is ChatBotEvent.ToolCallEvent -> toProto(event)
      is ChatBotEvent.ToolCallFollowUpEvent -> toProto(event)
      is ChatBotEvent.ToolCallResponse -> toProto(event)
      is ChatBotEvent.DeprecationShown -> toProto(event)
      is ChatBotEvent.ChangesDrawerEvent -> toProto(event)
      is ChatBotEvent.PlanningModeEvent -> toProto(event)
      is ChatBotEvent.ConversationAction -> toProto(event)
      is ChatBotEvent.TimelineBannerEvent -> toProto(event)
    }
    // Reached for every subtype except FolderContextEvent, so each logged chat bot event produces
    // exactly one log call.
    UsageTracker.log(eventBuilder)
  }

  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logStudioBotOnboardingEvent(event: StudioBotOnboardingEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  /**
   * Converted and logged in one expression, with the same effect as the builder-variable form used
   * elsewhere.
   */
  override fun logGeolocationEvent(event: GeolocationEvent) {
    UsageTracker.log(toProto(event))
  }

  /**
   * The when has a single branch, but it stays exhaustive. A new subtype will fail to compile here
   * until it is mapped.
   */
  override fun logUnitTestGenerationEvent(event: StudioUnitTestGenerationEvent) {
    val eventBuilder = when (event) {
      is StudioUnitTestGenerationEvent.UnitTestGenerationRequest -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    val eventBuilder = when (event) {
      is PromptLibraryEvent.PromptLibraryUpdate -> toProto(event)
      is PromptLibraryEvent.PromptLibraryInvoke -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  override fun logModelProviderEvent(event: ModelProviderEvent) {
    val eventBuilder = when (event) {
      is ModelProviderEvent.ProviderUpdate -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  override fun logLocalInferenceEngineEvent(event: LocalInferenceEngineEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logServerPushNotificationEvent(event: ServerPushNotificationEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logUserTierUpgradeEvent(event: UserTierUpgradeEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }

  override fun logNextEditPredictionEvent(event: NextEditPredictionEvent) {
    val eventBuilder = when (event) {
      is NextEditPredictionEvent.EnabledStatus -> toProto(event)
      is NextEditPredictionEvent.Session -> toProto(event)
      is NextEditPredictionEvent.RequestSent -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  override fun logChangeReviewEvent(event: ChangeReviewEvent) {
    UsageTracker.log(toProto(event))
  }

  /**
   * Each of the twelve subtypes maps to its own toProto overload, with one log call per event.
   */
  override fun logRagEvent(event: RagEvent) {
    val eventBuilder = when (event) {
      is RagEvent.RagIndexerMetrics -> toProto(event)
      is RagEvent.RagIndexerErrorReport -> toProto(event)
      is RagEvent.RagToolMetrics -> toProto(event)
      is RagEvent.RagToolErrorReport -> toProto(event)
      is RagEvent.FindFileErrorReport -> toProto(event)
      is RagEvent.Bm25FindFileMetrics -> toProto(event)
      is RagEvent.Bm25GrepMetrics -> toProto(event)
      is RagEvent.KbRagIndexerErrorReport -> toProto(event)
      is RagEvent.KbRagIndexerMetrics -> toProto(event)
      is RagEvent.LuceneIndexMetrics -> toProto(event)
      is RagEvent.IntellijScanPassMetrics -> toProto(event)
      is RagEvent.IntellijIndexPassMetrics -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  /**
   * Unlike most methods, this one builds the SessionManagerEvent inline. The when yields the inner
   * message for List or Load, and the shared tail wraps it in an SmlChatBotEvent and an
   * AndroidStudioEvent of kind SML_CHATBOT_EVENT.
   */
  override fun logChatSessionEvent(event: ChatSessionEvent) {
    val sessionManagerEventBuilder = when (event) {
      is ChatSessionEvent.List -> {
        val responseMode = event.responseMode
        // inWholeMilliseconds truncates toward zero, so a 1.9 ms latency becomes 1, and the Long
        // then goes through toClampedInt. A null latency stays null through the safe calls.
        val latencyMillis = event.latency?.inWholeMilliseconds?.toClampedInt()
        // Nothing is logged unless both the response mode and the latency are known
        if (responseMode == null || latencyMillis == null) return
        // ListChats also carries event.count, which the LoadChat message below does not set.
        SmlChatBotEvent.SessionManagerEvent.newBuilder()
          .setListChats(
            SmlChatBotEvent.SessionManagerEvent.ListChats.newBuilder()
              .setChatMode(responseMode.toProto())
              .setLatencyMillis(latencyMillis)
              .setCount(event.count)
              .build(),
          )
          .build()
      }
      is ChatSessionEvent.Load -> {
        val responseMode = event.responseMode
        val latencyMillis = event.latency?.inWholeMilliseconds?.toClampedInt()
        // Nothing is logged unless both the response mode and the latency are known
        if (responseMode == null || latencyMillis == null) return
        // Applies the same null checks as the List branch, and records only the mode and latency
        // for a load.
        SmlChatBotEvent.SessionManagerEvent.newBuilder().setLoadChat(
          SmlChatBotEvent.SessionManagerEvent.LoadChat.newBuilder()
            .setChatMode(responseMode.toProto())
            .setLatencyMillis(latencyMillis)
            .build(),
        ).build()
      }
    }
    // Both branches either returned early or produced a built SessionManagerEvent, so this
    // wrapping runs only for events that passed the null checks.
    val eventBuilder = AndroidStudioEvent.newBuilder()
      .setKind(AndroidStudioEvent.EventKind.SML_CHATBOT_EVENT)
      .setSmlChatBotEvent(
        SmlChatBotEvent.newBuilder().setSessionManagerEvent(sessionManagerEventBuilder).build(),
      )

    UsageTracker.log(eventBuilder)
  }

  override fun logRecentChatsEvent(event: RecentChatsEvent) {
    // Each recent-chats case builds its inner message and wraps it in a RecentChatsEvent. The
    // outer wrapping below is shared, as in logChatSessionEvent, but here the AndroidStudioEvent
    // is built before it is logged.
    val recentChatsEvent = when (event) {
      is RecentChatsEvent.NewChat -> {
        val newChatProto = SmlChatBotEvent.RecentChatsEvent.NewChat.newBuilder()
          .setChatMode(
            event.responseMode.toProto(),
          )
          .setClosedSession(event.closedSession.toProto())
          .build()
        SmlChatBotEvent.RecentChatsEvent.newBuilder().setNewChat(newChatProto).build()
      }
      is RecentChatsEvent.DeleteChat -> {
        val deleteChatProto = SmlChatBotEvent.RecentChatsEvent.DeleteChat.newBuilder()
          .setChatMode(event.responseMode.toProto())
          .setDeletedSession(event.deletedSession.toProto())
        SmlChatBotEvent.RecentChatsEvent.newBuilder().setDeleteChat(deleteChatProto).build()
      }
      is RecentChatsEvent.SelectChat -> {
        // SelectChat records both sides of the switch: event.openedSession goes into the
        // selected-session field and event.closedSession into the closed-session field.
        val selectChatProto = SmlChatBotEvent.RecentChatsEvent.SelectChat.newBuilder()
          .setChatMode(event.responseMode.toProto())
          .setSelectedSession(event.openedSession.toProto())
          .setClosedSession(event.closedSession.toProto())
          .build()
        SmlChatBotEvent.RecentChatsEvent.newBuilder().setSelectChat(selectChatProto).build()
      }
    }
    // All three branches meet here, so each recent-chats event produces exactly one
    // SML_CHATBOT_EVENT log call.
    val eventProto = AndroidStudioEvent.newBuilder()
      .setKind(AndroidStudioEvent.EventKind.SML_CHATBOT_EVENT)
      .setSmlChatBotEvent(
        SmlChatBotEvent.newBuilder().setRecentChatsEvent(recentChatsEvent).build(),
      ).build()
    UsageTracker.log(eventProto)
  }

  /**
   * Each of the seven skills subtypes maps to its own toProto overload. Like the other methods,
   * adding a subtype breaks compilation here until it gets a branch.
   */
  override fun logSkillsEvent(event: SkillsEvent) {
    val eventBuilder = when (event) {
      is SkillsEvent.Activation -> toProto(event)
      is SkillsEvent.UiOpened -> toProto(event)
      is SkillsEvent.SkillToggled -> toProto(event)
      is SkillsEvent.SkillScopeChanged -> toProto(event)
      is SkillsEvent.SkillUninstalled -> toProto(event)
      is SkillsEvent.SkillInstalled -> toProto(event)
      is SkillsEvent.SkillUploaded -> toProto(event)
    }
    UsageTracker.log(eventBuilder)
  }

  /**
   * Telemetry events have one shape and are converted and logged directly.
   */
  override fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) {
    val eventBuilder = toProto(event)
    UsageTracker.log(eventBuilder)
  }
}
