package com.google.studiobot.agentsdk.acp

import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.AcpServers
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.LocalAcpServerRegistry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.AgentIcon
import com.google.studiobot.agentsdk.agents.AgentProvider
import com.google.studiobot.agentsdk.agents.AgentProviderState
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * [AgentProvider] implementation that exposes ACP agents as selectable entries.
 *
 * Includes the built-in `android-studio-agent-v2` entry and the seeded on-demand agents by
 * default, plus configured ACP agents.
 */
class AcpAgentProvider @JvmOverloads constructor(
  coroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default),
  private val registryProvider: () -> LocalAcpServerRegistry = {
    LocalAcpServerRegistry.getInstance()
  },
  private val remoteRegistryServiceProvider: () -> RemoteAcpRegistryService = {
    RemoteAcpRegistryService.getInstance()
  },
) : AgentProvider {
  override val id: String = ID
  override val name: String = NAME

  // Re-emit on every configUpdates tick so external config changes surface without a restart.
  // Emit once up-front with the current config when the flow collector subscribes.
  private val localConfig: Flow<AcpServers> =
    registryProvider().configUpdates.onStart {
      emit(registryProvider().readConfig())
    }

  /** Remote registry entries that appear as provider options even if they are not configured in the local registry yet. */
  private val remoteEntries: Flow<List<AcpRegistryEntry>> =
    flow {
      // Emit immediately so the state can be built before the remote fetch completes.
      emit(emptyList())
      if (!isAcpEnabled()) return@flow
      // Runs only once per subscription, so remote entries are not refreshed after the first
      // fetch.
      emit(fetchRegistryAgents())
    }

  // Eagerly starts collecting on construction; the state stays Loading until both flows have
  // emitted once, which the initial emissions make immediate.
  override val state: StateFlow<AgentProviderState> =
    localConfig
      .combine(remoteEntries) { config, remote ->
        buildState(config, remote)
      }.stateIn(coroutineScope, SharingStarted.Eagerly, AgentProviderState.Loading)

  @VisibleForTesting
  internal suspend fun fetchRegistryAgents(): List<AcpRegistryEntry> {
    val result =
      try {
        remoteRegistryServiceProvider().fetchAgents()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Treat any other failure as a fetch failure.
        null
      }
    // Any non-Success result or exception yields an empty list, so a failed fetch leaves only
    // local and placeholder entries.
    return (result as? RemoteAcpRegistryService.FetchResult.Success)?.agents ?: emptyList()
  }

  @VisibleForTesting
  internal suspend fun buildState(config: AcpServers, remote: List<AcpRegistryEntry>): AgentProviderState {
    // When the flag is off the provider reports Unavailable regardless of config or remote
    // entries, so toggling the flag only takes effect on the next config or remote emission.
    if (!isAcpEnabled()) return AgentProviderState.Unavailable

    // Synthesize local configs for the built-in and seeded on-demand agents so they
    // are present in the iteration below even if they are not yet configured in the registry.
    val allPotentialConfigs = (listOf("android-studio-agent-v2") + RemoteAcpRegistryService.SEEDED_ON_DEMAND_AGENT_IDS).associateWith { id ->
      config.agentServers[id] ?: LocalAcpAgentConfig(null)
    }

    // Combine synthesized configs with the configs in the registry
    val combinedActive = allPotentialConfigs.toMutableMap().apply {
      // Registry entries overwrite the synthesized ones, so an explicit config for the built-in or
      // a seeded agent wins, including one that disables it.
      putAll(config.agentServers)
    }
    val activeConfigs = combinedActive.filterValues { it.enabled }
    // Every agent disabled, including the built-in one, yields Unavailable rather than an empty
    // Available list.
    if (activeConfigs.isEmpty()) return AgentProviderState.Unavailable

    val (installedRegistry, installedIcons, installedStatuses) =
      withContext(Dispatchers.IO) {
        // Installed-agent lookup runs on the IO dispatcher because buildState is also called from
        // the combine on the Default scope.
        loadInstalledAgents(activeConfigs, config)
      }

    // Merge placeholder descriptions, installed entries, and remote entries.
    // Placeholder is first so it can be overridden by the later entries,
    // but will serve as a fallback description for our seeded agents.
    val allDescriptions = (RemoteAcpRegistryService.PLACEHOLDER_RECOMMENDED_AGENTS + installedRegistry.values + remote).associateBy { it.id }

    val agents =
      activeConfigs.map { (id, _) ->
        val builtIn = id == "android-studio-agent-v2"
        val descriptor =
          RemoteAcpRegistryService.resolveAgentEntry(id, allDescriptions)
        val name = if (builtIn) "Built-in Agent" else descriptor.name

        AgentDescriptor(
          id = id,
          displayName = name,
          description = descriptor.description,
          isBuiltIn = builtIn,
          icon = resolveIcon(descriptor, installedIcons[id]),
          isEnabled = installedStatuses.getValue(id),
        )
      }
    return AgentProviderState.Available(agents)
  }

  private fun resolveIcon(
    entry: AcpRegistryEntry,
    installedIcon: Path?,
  ): AgentIcon? {
    // The installed icon path, when present, is applied to the entry before reading its icon.
    val entryWithIcon = AcpAgentInstaller.withInstalledIcon(entry, installedIcon)
    return entryWithIcon.icon?.let { AgentIcon(it, entryWithIcon.isMonochromaticIcon) }
  }

  private fun isAcpEnabled(): Boolean = StudioFlags.STUDIOBOT_ACP_CLIENT_ENABLED.get()

  companion object {
    const val ID = "com.google.studiobot.agentsdk.acp.AcpAgentProvider"
    const val NAME = "ACP Agents"
  }
}
