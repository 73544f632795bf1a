/*
 * Offers two chat actions for a crash issue: one that only explains the crash and one that also
 * attempts a fix. When run, each action fills its prompt template with the event's device
 * manufacturer, model, Android display version and stack trace. That text becomes the domain
 * instructions of a custom agent with the default tool list. A short query naming the issue's
 * source and title is then submitted to the chat tool window in a new conversation.
 */
package com.android.studio.ml.aqi

import com.android.tools.idea.insights.ai.AgentAction
import com.android.tools.idea.insights.ai.AgentActionContributor
import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.insights.model.issue.AppInsightsCrash
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.AgentTarget
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent
import com.intellij.openapi.project.Project

class AgentActionContributorImpl : AgentActionContributor {
  override fun provideActions(
    event: Event,
    issue: AppInsightsCrash,
    project: Project,
  ): List<AgentAction> {
    // Each lambda captures event, issue and project, so the prompt data is read only when the user
    // triggers the action, not when the list is built.
    return listOf(
      AgentAction(
        "See more",
        AppQualityInsightsUsageEvent.AgentActionDetails.ActionType.SHOW_MORE,
        showMore@{
          // This short query is what gets submitted as the user's message; the detailed template
          // below goes into the agent's system instructions instead.
          val query =
            "Generate a detailed insight for the ${issue.source.displayName} issue \"${issue.issueDetails.title}\"?"
          // The template's four %s placeholders are filled positionally by createAgentConfig as
          // manufacturer, model, Android version and stack trace, so their order here must match
          // that array.
          val config =
            createAgentConfig(
              prompt =
"""
    Explain this exception from my app running on a %s %s with Android %s, referencing the project
    code when possible. Do not try to make any changes to the code, but explain in English what a
    fix could look like.
    Exception:
    ```
    %s
    ```
    If there is a mismatch in the line number between the stack trace and the code, do not
    immediately conclude that the user is in a different project. Instead, check for nearby lines
    and consider if the code has been updated or refactored since the crash occurred. Only if the
    codebase is fundamentally different should you say that the user might have selected a
    different project in App Quality Insights.
  """,
              event = event,
            )

          // The query is sent through the project's chat service so the conversation opens in that
          // project's tool window.
          ChatInteractionService.getInstance(project)
            .submitQueryInToolWindow(query, target = newConversation(config))
        },
      ),
      AgentAction("Fix with AI", AppQualityInsightsUsageEvent.AgentActionDetails.ActionType.FIX) {
        val query =
          "Suggest a fix for the ${issue.source.displayName} issue \"${issue.issueDetails.title}\"?"
        // This template differs from the explain-only one: it asks for a fix and says not to
        // propose fixes when the codebase looks fundamentally different.
        val config =
          createAgentConfig(
            prompt =
"""
    Explain and attempt to fix this exception from my app running on a %s %s with Android %s.
    Reference the project code when possible in the explanation.
    Exception:
    ```
    %s
    ```
    If there is a mismatch in the line number between the stack trace and the code, do not
    immediately conclude that the user is in a different project. Instead, check for nearby lines
    and consider if the code has been updated or refactored since the crash occurred. Only if the
    codebase is fundamentally different should you say that the user might have selected a
    different project in App Quality Insights and do not propose any fixes.
  """,
            event = event,
          )
        ChatInteractionService.getInstance(project)
          .submitQueryInToolWindow(query, target = newConversation(config))
      },
    )
  }

  /**
   * A fresh conversation keeps earlier chat history out of the crash analysis and carries the
   * custom config, while the agent choice follows the last selected one.
   */
  private fun newConversation(config: AgentConfiguration): ConversationTarget.NewConversation =
    ConversationTarget.NewConversation(AgentTarget.LastSelected, config)

  /**
   * Builds a custom agent configuration from the template [prompt], filled in with the device, the
   * Android version and the stack trace of [event].
   */
  private fun createAgentConfig(prompt: String, event: Event): AgentConfiguration {
    // The order matters: spread as varargs, the elements fill the template's placeholders in
    // sequence; for example, the first line reads "running on a <manufacturer> <model> with
    // Android <displayVersion>".
    val exceptionData =
      arrayOf(
        event.eventData.device.manufacturer,
        event.eventData.device.model,
        event.eventData.operatingSystemInfo.displayVersion,
        event.prettyStackTrace(),
      )
    val promptText = prompt.formatSanitized(*exceptionData)

    // The formatted prompt is added as the single domain-instructions section of the system
    // message.
    return AgentConfigurations.customAgent(
      getSystemMessageParts =
        PromptSectionOperationBuilder.build {
          append(PromptSectionType.DOMAIN_INSTRUCTIONS, promptText)
        },
      toolSetIds = ToolSetId.defaultAgentToolList,
    )
  }
}
