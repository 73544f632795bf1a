/*
 * Describes the agents a user can pick and where they come from. Each provider registered on the
 * extension point publishes a state flow that is loading, unavailable or lists its agents. The
 * built-in agent has a fixed descriptor of its own.
 */
package com.google.studiobot.agentsdk.agents

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow

/** An agent the user can chat with: the built-in one or an external (ACP) one. */
data class AgentDescriptor(
  val id: String,
  val displayName: String,
  val description: String? = null,
  val isBuiltIn: Boolean = false,
  val icon: AgentIcon? = null,
  val isEnabled: Boolean = true,
)

/** An agent's icon, fetched from [url]; a monochromatic one is tinted like the IDE's icons. */
data class AgentIcon(val url: String, val isMonochromatic: Boolean = false)

/** The plug-in's own agent. */
val NON_ACP_AGENT_DESCRIPTOR: AgentDescriptor = AgentDescriptor(id = "android-studio-agent-v2", displayName = "Built-in Agent", isBuiltIn = true)

/** A source of agents to chat with; registered on [EP_NAME]. */
interface AgentProvider {
  val id: String
  val name: String
  val state: StateFlow<AgentProviderState>

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<AgentProvider> = ExtensionPointName.create("com.android.sml.agentProvider")
  }
}

sealed interface AgentProviderState {
  data object Loading : AgentProviderState

  data object Unavailable : AgentProviderState

  /**
   * Only this state carries agents; an empty list means a provider that answered with none, which
   * is not the same as Unavailable.
   */
  data class Available(val agents: List<AgentDescriptor>) : AgentProviderState
}
