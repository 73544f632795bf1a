/*
 * Turns onboarding events from the metrics interface into StudioBotOnboardingEvent values and
 * passes them to a MetricsReporter. logEvent gets the reporter from the injected supplier on each
 * call. It builds agent info once from the event's optional agent id, then branches on the event
 * subtype to create the matching logged event. The private extension functions map each interface
 * enum one-to-one onto the logged event's enum.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.StudioBotOnboardingEvent
import com.android.studio.ml.metrics.StudioBotOnboardingTelemetryReporter

/**
 * The reporter is held as a supplier, not a value, so it is looked up on every logEvent call
 * rather than when the object is built.
 */
class StudioBotOnboardingTelemetryReporterImpl(
  private val metricsReporter: () -> MetricsReporter = { MetricsReporter.getInstance() }
) : StudioBotOnboardingTelemetryReporter {

  override fun logEvent(event: StudioBotOnboardingTelemetryReporter.Event) {
    val metricsReporter = metricsReporter()
    // A null agent id leaves agentInfo null in whichever event is logged. Otherwise agent info is
    // built with no session state, so its version fields come out null.
    val agentInfo = event.agentId?.let { AgentTelemetryUtils.createAgentInfo(it) }

    when (event) {
      is StudioBotOnboardingTelemetryReporter.Event.Started -> {
        metricsReporter.logStudioBotOnboardingEvent(
          StudioBotOnboardingEvent.Started(
            entryPoint = event.entryPoint.toStudioBotEntryPoint(),
            agentInfo = agentInfo
          )
        )
      }

      is StudioBotOnboardingTelemetryReporter.Event.Impression -> {
        metricsReporter.logStudioBotOnboardingEvent(
          StudioBotOnboardingEvent.Step.Impression(
            page = event.page.toStudioBotPage(),
            agentInfo = agentInfo
          )
        )
      }

      is StudioBotOnboardingTelemetryReporter.Event.Action -> {
        metricsReporter.logStudioBotOnboardingEvent(
          StudioBotOnboardingEvent.Step.Action(
            page = event.page.toStudioBotPage(),
            actionType = event.type.toStudioBotActionType(),
            agentInfo = agentInfo
          )
        )
      }

      is StudioBotOnboardingTelemetryReporter.Event.Completed -> {
        // Completed carries nothing but the agent info derived above.
        metricsReporter.logStudioBotOnboardingEvent(
          StudioBotOnboardingEvent.Completed(
            agentInfo = agentInfo
          )
        )
      }
    }
  }

  // This when is an expression body, so it must cover every entry point. Adding a constant to the
  // interface enum will not compile until a mapping is added here.
  private fun StudioBotOnboardingTelemetryReporter.Event.Started.EntryPoint.toStudioBotEntryPoint() =
    when (this) {
      StudioBotOnboardingTelemetryReporter.Event.Started.EntryPoint.ACP_PROMOTION ->
        StudioBotOnboardingEvent.Started.EntryPoint.ACP_PROMOTION
      StudioBotOnboardingTelemetryReporter.Event.Started.EntryPoint.MODEL_PICKER ->
        StudioBotOnboardingEvent.Started.EntryPoint.MODEL_PICKER
      StudioBotOnboardingTelemetryReporter.Event.Started.EntryPoint.BACKGROUND ->
        StudioBotOnboardingEvent.Started.EntryPoint.BACKGROUND
    }

  // Page constants map by matching name; the when is exhaustive for the same reason as the
  // entry-point mapping.
  private fun StudioBotOnboardingTelemetryReporter.Event.Page.toStudioBotPage() =
    when (this) {
      StudioBotOnboardingTelemetryReporter.Event.Page.AGENT_SELECTION ->
        StudioBotOnboardingEvent.Step.Page.AGENT_SELECTION
      StudioBotOnboardingTelemetryReporter.Event.Page.AGENT_TERMS ->
        StudioBotOnboardingEvent.Step.Page.AGENT_TERMS
    }

  // Completed, cancelled and skipped actions each map to the constant of the same name on the
  // logged event.
  private fun StudioBotOnboardingTelemetryReporter.Event.Action.ActionType.toStudioBotActionType() =
    when (this) {
      StudioBotOnboardingTelemetryReporter.Event.Action.ActionType.COMPLETED ->
        StudioBotOnboardingEvent.Step.Action.ActionType.COMPLETED
      StudioBotOnboardingTelemetryReporter.Event.Action.ActionType.CANCELLED ->
        StudioBotOnboardingEvent.Step.Action.ActionType.CANCELLED
      StudioBotOnboardingTelemetryReporter.Event.Action.ActionType.SKIPPED ->
        StudioBotOnboardingEvent.Step.Action.ActionType.SKIPPED
    }
}
