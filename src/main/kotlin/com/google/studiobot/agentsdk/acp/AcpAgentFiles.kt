/*
 * Helpers for local ACP agents: where an agent harness keeps its files, what is known of the
 * configured agents, and which URLs may go to the browser. The harness home comes from a
 * configured value, falling back to a folder under the user's home. The agent lookups combine the
 * installer's registry entries with the server config, and the built-in agent id counts as
 * startable without a command.
 */
package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.AcpServers
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.util.EnvironmentUtil
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

/** The home folder of an agent's own files: [configured] (with `~` expanded) when set, else [defaultDirName] in the user's home. */
fun resolveHarnessHome(configured: String?, defaultDirName: String): Path =
  configured?.takeIf { it.isNotBlank() }?.let { Paths.get(OSAgnosticPathUtil.expandUserHome(it)) }
    ?: Paths.get(System.getProperty("user.home"), defaultDirName)

/** The files the Antigravity harness keeps, under its home (`GEMINI_HOME`, by default `~/.gemini`). */
object AntigravityHarnessSafeFiles {
  // A value in the agent's own environment, even a blank one, hides the IDE's; a blank value then
  // resolves to ".gemini" in the user's home.
  fun resolveHome(agentEnv: Map<String, String>): Path = resolveHarnessHome(agentEnv["GEMINI_HOME"] ?: EnvironmentUtil.getValue("GEMINI_HOME"), ".gemini")
}

/**
 * What is known of the [activeConfigs] agents on this machine: the registry entries they were
 * installed from, their kept icons, and whether each can be started (the built-in agent, or one
 * configured with a command).
 */
internal fun loadInstalledAgents(
  activeConfigs: Map<String, LocalAcpAgentConfig>,
  config: AcpServers,
): Triple<Map<String, AcpRegistryEntry>, Map<String, Path?>, Map<String, Boolean>> {
  // Ids with no installed registry entry are dropped, so this map can hold fewer keys than
  // activeConfigs; it is keyed by each entry's own id.
  val entries = activeConfigs.keys.mapNotNull { AcpAgentInstaller.findInstalledEntry(it) }.associateBy { it.id }
  // Every active id gets a status: true for the built-in agent, or when the server config gives it
  // a command name.
  val statuses = activeConfigs.keys.associateWith { id -> id == BUILT_IN_AGENT_ID || config.agentServers[id]?.name != null }
  return Triple(entries, installedIcons(activeConfigs), statuses)
}

/** Whether [url] may be opened in the browser: an absolute http(s) URL with a host. */
fun isValidBrowserUrl(url: String): Boolean =
  runCatching { URI(url) }.getOrNull()?.let { (it.scheme.equals("https", true) || it.scheme.equals("http", true)) && !it.host.isNullOrBlank() } == true

internal const val BUILT_IN_AGENT_ID = "android-studio-agent-v2"
