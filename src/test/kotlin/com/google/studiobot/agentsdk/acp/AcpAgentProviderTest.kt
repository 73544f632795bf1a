/*
 * Checks the ACP agent provider against an AcpTestHost whose registry is served over HTTP. The
 * tests cover which agents the picker lists, in what order, and with which names, descriptions and
 * enabled flags. They also check that edits to the local configuration file reach the provider's
 * state. A second test checks that LocalAcpServerRegistry refuses to add an agent to a file it
 * cannot parse and keeps that file intact.
 */
package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.studiobot.agentsdk.agents.AgentProvider
import com.google.studiobot.agentsdk.agents.AgentProviderState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AcpAgentProviderTest {
  /**
   * standin-echo is configured locally by the host, while elsewhere has no local configuration and
   * does not appear in the list.
   */
  private val registry =
    """{"version":"1","agents":[
      {"id":"standin-echo","name":"Stand-in Echo","version":"1.0","description":"Echoes the prompt","distribution":{"npx":{"package":"standin-echo"}}},
      {"id":"elsewhere","name":"Not configured here"}]}"""

  @Test
  fun `the agent picker lists the built-in agent, the seeded ones and the configured ones, named by the registry`() =
    AcpTestHost(registry).use { acp ->
      val provider = AgentProvider.EP_NAME.extensionList.filterIsInstance<AcpAgentProvider>().single()
      runBlocking {
        withTimeout(20_000) {
          // Waiting for the registry's display name, not just for Available, keeps the test from
          // reading a state from before the names arrive.
          val agents = provider.state.first { it is AgentProviderState.Available && it.agents.any { a -> a.displayName == "Stand-in Echo" } }.let { (it as AgentProviderState.Available).agents }
          assertEquals(listOf("android-studio-agent-v2", "antigravity-acp", "standin-echo"), agents.map { it.id })
          val builtIn = agents.first()
          assertTrue(builtIn.isBuiltIn && builtIn.isEnabled)
          assertEquals("Built-in Agent", builtIn.displayName)
          // Seeded but not installed: listed, not ready to chat.
          assertFalse(agents[1].isEnabled)
          val configured = agents[2]
          assertTrue(configured.isEnabled)
          assertEquals("Echoes the prompt", configured.description)

          // An agent the user adds to the file, and one they turn off, show without a restart.
          val config = Files.readString(acp.configFile)
          // Prepending to agent_servers adds mine and disables antigravity-acp; the replace relies
          // on the host writing compact JSON with no space after the key.
          acp.writeConfig(config.replace("\"agent_servers\":{", "\"agent_servers\":{\"mine\":{\"command\":\"/opt/mine\"},\"antigravity-acp\":{\"enabled\":false},"))
          val changed = provider.state.first { (it as? AgentProviderState.Available)?.agents?.any { a -> a.id == "mine" } == true } as AgentProviderState.Available
          // The disabled agent leaves the list, mine takes its place, and with no registry entry
          // it is named by its id.
          assertEquals(listOf("android-studio-agent-v2", "mine", "standin-echo"), changed.agents.map { it.id })
          assertEquals("mine", changed.agents[1].displayName)
        }
      }
    }

  @Test
  fun `adding an agent to a configuration that can't be read keeps the user's file`() {
    // The JSON is missing its final closing brace, so it cannot be parsed.
    val file = Files.createTempFile("acp", ".json").also { Files.writeString(it, """{"agent_servers":{"mine":{"command":"/opt/mine"}""") }
    assertFailsWith<IllegalArgumentException> { LocalAcpServerRegistry(file).addAgent("new", LocalAcpAgentConfig("/opt/new")) }
    assertTrue("/opt/mine" in Files.readString(file))
  }
}
