/*
 * Describes the agents a user can set up from the agent chat and what choosing each one leads to.
 * The built-in agent leads to the IDE's onboarding and installs nothing. Registry agents lead to
 * an install step, preceded by their dialect's terms notice, and install through AcpSetupService
 * by id. Each provider can be turned into an AgentDescriptor for display.
 */
package com.google.studiobot.controller.setup

import com.google.aiplugin.acp.config.RemoteAcpRegistryService
import com.google.studiobot.agentsdk.acp.AcpSetupService
import com.google.studiobot.agentsdk.acp.AgentInstallResult
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.AgentTermsNotice
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.AgentIcon
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** What choosing an agent to set up leads to. */
sealed interface AgentSetupAction {
  /** Installing the agent, after the user accepts its [termsNotice] when it has one. */
  data class Install(val termsNotice: AgentTermsNotice?) : AgentSetupAction

  /** The IDE's own onboarding, for its built-in agent. */
  data object StudioOnboarding : AgentSetupAction
}

/** An agent the user can set up from the agent chat; registered on [EP_NAME]. */
interface AgentSetupProvider {
  val id: String
  val displayName: String
  val icon: AgentIcon?
  val isBuiltIn: Boolean
  /**
   * What picking this agent leads to.
   */
  val action: AgentSetupAction

  /**
   * Sets the agent up and reports how it went.
   */
  suspend fun install(project: Project): AgentInstallResult

  /**
   * The action is not part of the descriptor; only the id, name, built-in flag and icon carry
   * over.
   */
  fun toDescriptor(): AgentDescriptor = AgentDescriptor(id = id, displayName = displayName, isBuiltIn = isBuiltIn, icon = icon)

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<AgentSetupProvider> = ExtensionPointName.create("com.android.sml.agentSetupProvider")
  }
}

/** The plug-in's own agent: set up by the IDE's onboarding. */
class BuiltInAgentSetupProvider : AgentSetupProvider {
  override val id: String = NON_ACP_AGENT_DESCRIPTOR.id
  override val displayName: String = NON_ACP_AGENT_DESCRIPTOR.displayName
  override val icon: AgentIcon = AgentIcon("resource:/icons/android-head.svg")
  override val isBuiltIn: Boolean = true
  override val action: AgentSetupAction = AgentSetupAction.StudioOnboarding

  /**
   * There is nothing to install, so it reports Success at once; its setup is the StudioOnboarding
   * action.
   */
  override suspend fun install(project: Project): AgentInstallResult = AgentInstallResult.Success
}

/** An agent of the ACP registry, installed from it; its terms are its dialect's. */
open class RegistryAgentSetupProvider(override val id: String, override val displayName: String, override val icon: AgentIcon? = null) : AgentSetupProvider {
  override val isBuiltIn: Boolean = false
  /**
   * This is a getter, so the dialect and its terms notice are resolved from the id each time the
   * action is read. A null notice means installing with no terms to accept.
   */
  override val action: AgentSetupAction
    get() = AgentSetupAction.Install(AcpDialects.resolve(id).termsNotice)

  /**
   * Installs by this provider's registry id.
   */
  override suspend fun install(project: Project): AgentInstallResult = AcpSetupService.installAgent(id)
}

// The recommended agents of the ACP registry (RemoteAcpRegistryService.RECOMMENDED_AGENT_IDS).
class AntigravitySetupProvider :
  RegistryAgentSetupProvider(RemoteAcpRegistryService.ANTIGRAVITY_AGENT_ID, RemoteAcpRegistryService.ANTIGRAVITY_AGENT_NAME, AgentIcon("resource:/icons/antigravity.png"))

/**
 * Each of these subclasses fixes a registry id and a display name, so it takes no constructor
 * arguments. With no icon given, icon stays null.
 */
class ClaudeSetupProvider : RegistryAgentSetupProvider("claude-acp", "Claude Code")

class CodexSetupProvider : RegistryAgentSetupProvider("codex-acp", "Codex")

class CopilotSetupProvider : RegistryAgentSetupProvider("github-copilot-cli", "GitHub Copilot")

class JunieSetupProvider : RegistryAgentSetupProvider("junie", "Junie")
