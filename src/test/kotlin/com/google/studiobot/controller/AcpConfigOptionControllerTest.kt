/*
 * Drives TrajectoryPanelController on the Swing dispatcher with an ACP test agent to check agent
 * selection, a config option change and a chat round trip through the UI state. act sends events
 * on the Swing thread, and timeline waits for the first Timeline state that matches a predicate,
 * so each step waits on a state rather than a delay. The controller's scope is cancelled in
 * finally, so its coroutines stop even when an assertion fails.
 */
package com.google.studiobot.controller

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.google.studiobot.agentsdk.acp.AcpAgentProvider
import com.google.studiobot.agentsdk.acp.AcpTestHost
import com.google.studiobot.agentsdk.agents.AgentProvider
import com.google.studiobot.agentsdk.agents.AgentProviderState
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.ui.AcpConfigEvent
import com.google.studiobot.ui.AcpPickerLabel
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AcpConfigOptionControllerTest {
  @Test
  fun `an ACP agent picked in the top bar answers in the chat, and an option chosen in its picker is set on its session and kept`() =
    AcpTestHost().use { acp ->
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
      val controller = TrajectoryPanelController(acp.project, scope)
      suspend fun act(event: TrajectoryEvent) = withContext(Dispatchers.Swing) { controller.onAction(event) }
      suspend fun timeline(predicate: (TrajectoryUiState.Timeline) -> Boolean) = controller.uiState.filterIsInstance<TrajectoryUiState.Timeline>().first(predicate)
      try {
        runBlocking {
          withTimeout(60_000) {
            // Without a model of the IDE's, the chat offers to set up an agent.
            assertIs<TrajectoryUiState.AgentSelection>(controller.uiState.first { it !is TrajectoryUiState.Initializing })
            val provider = AgentProvider.EP_NAME.extensionList.filterIsInstance<AcpAgentProvider>().single()
            // Waits until the provider lists the test agent, so SelectAgent below has an agent to
            // pick.
            provider.state.first { (it as? AgentProviderState.Available)?.agents?.any { a -> a.id == AcpTestHost.AGENT_ID } == true }

            act(TrajectoryEvent.SelectAgent(AcpTestHost.AGENT_ID))
            // The model picker shows the agent's current model once its session is set up, which
            // marks the selection as complete.
            val picked = timeline { it.acpConfigOptionsState.modelPickerState.label == AcpPickerLabel.Text("standin-model") }
            assertEquals(AcpTestHost.AGENT_ID, picked.topBarState.agentSelector?.currentAgent?.id)
            // The selector lists the agents in this order, with the test agent last.
            assertEquals(listOf("android-studio-agent-v2", "antigravity-acp", AcpTestHost.AGENT_ID), picked.topBarState.agentSelector?.items?.map { it.id })

            act(TrajectoryEvent.AcpConfig(AcpConfigEvent.SelectConfigOption("model", "standin-model-2")))
            timeline { it.acpConfigOptionsState.modelPickerState.label == AcpPickerLabel.Text("standin-model-2") }
            // The chosen option is saved in settings under the agent's id, which keeps it for
            // later sessions.
            assertEquals(mapOf("model" to "standin-model-2"), StudioBotSettings.getInstance().getAcpConfigOptions(AcpTestHost.AGENT_ID))

            // The text field state is changed on the Swing thread, the same thread the controller
            // runs on.
            withContext(Dispatchers.Swing) { picked.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd("Hi agent") }
            act(TrajectoryEvent.SubmitQuery())
            // Waits for a response item and for generation to end, so the markdown checked below
            // is final.
            val answered = timeline { t -> t.timelineState.items.any { it is TimelineItemUiState.ModelResponse } && !t.timelineState.isGenerating }
            assertEquals("Echo: Hi agent", answered.timelineState.items.filterIsInstance<TimelineItemUiState.ModelResponse>().single().markdown)
          }
        }
      } finally {
        scope.cancel()
      }
    }
}
