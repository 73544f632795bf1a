/*
 * Walks AgentSelectionController through its card states on an ACP test host. It goes from the
 * agent list to the terms card of an agent that has terms, then to a failed install, back to the
 * list on cancel, and finally to the built-in agent's onboarding. The callbacks are only counted
 * or made to throw, and the controller runs on a scope that the finally block cancels even when an
 * assertion fails.
 */
package com.google.studiobot.controller.setup

import com.google.studiobot.agentsdk.acp.AcpTestHost
import com.google.studiobot.ui.AgentSelectionCardUiState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AgentSelectionControllerTest {
  @Test
  fun `an agent with terms installs once they are accepted, failing when the registry cannot be reached, and the built-in agent goes to onboarding`() =
    AcpTestHost().use { acp ->
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      var onboardings = 0
      // onAgentInstalled throws, so any install that reports success fails the test.
      val controller = AgentSelectionController(acp.project, scope, onStudioOnboardingRequested = { onboardings++ }, onAgentInstalled = { error("Nothing can be installed") })
      try {
        runBlocking {
          withTimeout(20_000) {
            val list = assertIs<AgentSelectionCardUiState.AgentList>(controller.cardState.value)
            // These are the offered ids, in this order, before any selection.
            assertEquals(listOf("android-studio-agent-v2", "antigravity-acp", "claude-acp", "codex-acp", "github-copilot-cli", "junie"), list.options.map { it.id })

            controller.selectAgentForSetup("claude-acp")
            assertEquals("Claude Code terms", assertIs<AgentSelectionCardUiState.Terms>(controller.cardState.value).title)
            controller.installAgent("claude-acp")
            // The failure arrives later through cardState, so the flow is collected until its
            // first InstallFailed value.
            val failed = controller.cardState.first { it is AgentSelectionCardUiState.InstallFailed } as AgentSelectionCardUiState.InstallFailed
            // The registry cannot be reached on this host, so the install fails with the
            // connection error and names the agent it was for.
            assertEquals("claude-acp" to "Connection refused", failed.providerId to failed.errorMessage)

            // Cancelling from the failed state returns the card to the agent list.
            controller.cancelAgentSetup()
            assertIs<AgentSelectionCardUiState.AgentList>(controller.cardState.value)
            controller.selectAgentForSetup("android-studio-agent-v2")
            // Selecting the built-in agent for setup calls the onboarding callback exactly once.
            assertEquals(1, onboardings)
          }
        }
      } finally {
        scope.cancel()
      }
    }
}
