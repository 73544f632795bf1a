/*
 * Draws the onboarding steps of setting up an agent, one layout per kind of
 * AgentSelectionCardUiState: the agent list, the terms of the chosen agent, the install in
 * progress and a failed install. Every button only sends a TrajectoryEvent through onEvent, and
 * the next step arrives as a new state. AcpPromotionCard is a separate banner naming the agents of
 * other providers.
 */
package com.google.studiobot.ui.trajectory.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.AcpPromotionState
import com.google.studiobot.ui.AgentSelectionCardUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.trajectory.AgentIcon
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The agent setup card: the agents to set up, the terms of one, its install under way or failed. */
@Composable
fun AgentSelectionScreen(state: AgentSelectionCardUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  // Centred in the whole space with 24 dp of padding. The column is at most 600 dp wide, and the
  // tag lets tests find the screen.
  Box(modifier.fillMaxSize().padding(24.dp).testTag("trajectory.agentSelection"), contentAlignment = Alignment.Center) {
    Column(Modifier.widthIn(max = 600.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      when (state) {
        is AgentSelectionCardUiState.AgentList -> {
          Text(V2Bundle.message("sml.studiobot.v2.trajectory.agentSelection.title"), fontWeight = FontWeight.Bold)
          // One button per option, with its icon only when it has one; choosing sends
          // SelectAgentForSetup with the option's id.
          state.options.forEach { agent ->
            OutlinedButton(onClick = { onEvent(TrajectoryEvent.SelectAgentForSetup(agent.id)) }) {
              Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                agent.icon?.let { AgentIcon(it, agent.displayName, Modifier.size(16.dp)) }
                Text(agent.displayName)
              }
            }
          }
        }
        is AgentSelectionCardUiState.Terms -> {
          Text(state.title, fontWeight = FontWeight.Bold)
          Text(state.description)
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel sends CancelAgentSetup; accept sends InstallAgent with the terms'
            // pendingProviderId.
            OutlinedButton(onClick = { onEvent(TrajectoryEvent.CancelAgentSetup) }) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.action.cancel")) }
            DefaultButton(onClick = { onEvent(TrajectoryEvent.InstallAgent(state.pendingProviderId)) }) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.agentSelection.accept")) }
          }
        }
        is AgentSelectionCardUiState.Installing ->
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A spinner and the agent's name show while installing. The cancel link sends the same
            // CancelAgentSetup as the cancel on the terms.
            BotCircularProgressIndicator()
            Text(V2Bundle.message("sml.studiobot.v2.trajectory.agentSelection.installing", state.displayName))
            Link(V2Bundle.message("sml.studiobot.v2.trajectory.action.cancel"), onClick = { onEvent(TrajectoryEvent.CancelAgentSetup) })
          }
        is AgentSelectionCardUiState.InstallFailed -> {
          // The error banner names the agent and carries the error message. Back also sends
          // CancelAgentSetup, so leaving a failure takes the same path as cancelling.
          InlineErrorBanner { Text(V2Bundle.message("sml.studiobot.v2.trajectory.agentSelection.failed", state.displayName, state.errorMessage)) }
          OutlinedButton(onClick = { onEvent(TrajectoryEvent.CancelAgentSetup) }) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.agentSelection.back")) }
        }
      }
    }
  }
}

/** Invites the user to try the agents of other providers. */
@Composable
fun AcpPromotionCard(state: AcpPromotionState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  InlineInformationBanner(modifier.testTag("trajectory.acpPromotion")) {
    Column {
      Text(V2Bundle.message("sml.studiobot.v2.trajectory.acpPromotion.title"), fontWeight = FontWeight.Bold)
      // The names are joined by a comma and a space, so A and B give "A, B"; an empty list gives
      // empty text.
      InfoText(state.agentNames.joinToString(", "))
    }
  }
}
