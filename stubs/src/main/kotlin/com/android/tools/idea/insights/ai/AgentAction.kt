// Stand-in for the Android IDE's App Quality Insights AI actions (com.android.tools.idea.insights.ai):
// the buttons an AI plug-in adds to a crash, and the extension point of those who add them.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.insights.model.issue.AppInsightsCrash
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent.AgentActionDetails.ActionType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** A button named [name] on a crash; [action] runs when it is pressed. */
class AgentAction(val name: String, val actionType: ActionType, val action: suspend () -> Unit)

interface AgentActionContributor {
  fun provideActions(event: Event, issue: AppInsightsCrash, project: Project): List<AgentAction>

  companion object {
    val EP_NAME: ExtensionPointName<AgentActionContributor> = ExtensionPointName.create("com.android.tools.idea.insights.ai.agentActionContributor")
  }
}
