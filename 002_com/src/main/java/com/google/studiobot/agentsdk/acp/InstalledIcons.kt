package com.google.studiobot.agentsdk.acp

import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpAgentInstaller
import java.nio.file.Path

/**
 * Maps the IDs of enabled agents to their installed icon paths, looked up directly through
 * [AcpAgentInstaller.findInstalledIcon].
 */
internal fun installedIcons(enabledAgents: Map<String, AcpAgentConfig>): Map<String, Path?> =
  enabledAgents.keys.associateWith { AcpAgentInstaller.findInstalledIcon(it) }
