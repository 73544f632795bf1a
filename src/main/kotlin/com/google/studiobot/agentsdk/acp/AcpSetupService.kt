/*
 * Turns the ACP registry's agent list into display metadata by agent id and into a one-call
 * install of a chosen agent. Both calls ask the registry service for its agents. On an error, the
 * metadata call uses the service's fallback agents, while installation returns a Failure, so an
 * agent is never installed from fallback entries. Installation runs the installer first and only
 * then adds the returned config to the local registry, so a thrown install leaves the local
 * configuration unchanged.
 */
package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.google.studiobot.agentsdk.agents.AgentIcon

/** What the ACP registry tells of an agent to set up. */
data class AgentRegistryMetadata(val name: String, val icon: AgentIcon?)

/** How setting up an agent ended. */
sealed interface AgentInstallResult {
  data object Success : AgentInstallResult

  data class Failure(val message: String) : AgentInstallResult
}

/** Sets up ACP agents from the ACP registry: installs them and adds them to the local ACP configuration. */
object AcpSetupService {
  /** The registry's name and icon of each agent, by id; the placeholders' when the registry cannot be reached. */
  suspend fun fetchRegistryMetadata(): Map<String, AgentRegistryMetadata> {
    val agents =
      when (val result = RemoteAcpRegistryService.getInstance().fetchAgents()) {
        is RemoteAcpRegistryService.FetchResult.Success -> result.agents
        is RemoteAcpRegistryService.FetchResult.Error -> result.fallbackAgents
      }
    // If two entries share an id, associate keeps the last. An agent without an icon maps to a
    // null icon; otherwise the icon carries the registry's monochrome flag.
    return agents.associate { it.id to AgentRegistryMetadata(it.name, it.icon?.let { icon -> AgentIcon(icon, it.isMonochromaticIcon) }) }
  }

  /** Installs agent [agentId] as the registry describes it and configures it; a registry that cannot be reached fails with its message. */
  suspend fun installAgent(agentId: String): AgentInstallResult {
    val agents =
      when (val result = RemoteAcpRegistryService.getInstance().fetchAgents()) {
        is RemoteAcpRegistryService.FetchResult.Success -> result.agents
        is RemoteAcpRegistryService.FetchResult.Error -> return AgentInstallResult.Failure(result.message)
      }
    // The id must match exactly, case included, and the first matching entry is installed.
    val entry = agents.firstOrNull { it.id == agentId } ?: return AgentInstallResult.Failure("The ACP registry has no agent $agentId")
    val config = AcpAgentInstaller.installAgent(entry)
    LocalAcpServerRegistry.getInstance().addAgent(agentId, config)
    return AgentInstallResult.Success
  }
}
