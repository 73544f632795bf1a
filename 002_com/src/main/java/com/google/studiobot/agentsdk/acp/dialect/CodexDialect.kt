/*
 * Adapts the generic ACP dialect contract for the Codex agent. The object recognizes Codex agent
 * ids, supplies a Codex-specific terms notice, and adds a merged CODEX_CONFIG value to the agent's
 * launch environment. All other hooks are pure pass-throughs to DefaultDialect, so Codex sessions
 * get the same auth handling, prompt delivery, permission and error classification, and
 * session-state normalization as the default agent.
 */
package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionUpdate
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.CodexConfigOverride
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import java.util.Locale

internal object CodexDialect : AcpDialect {
  // The dialect overrides only what's distinct for Codex: the agent-ACP id, id matching, the
  // terms notice and the launch environment. Everything else is forwarded to DefaultDialect.
  private val delegate: AcpDialect = DefaultDialect

  override val id: String = "codex-acp"

  /**
   * Takes only the text after the last '/' (or the whole id when there is none) and lowercases it
   * with Locale.ROOT, so "tools/Codex" and "CODEX-ACP" both match, while "codex-acp-beta" does
   * not.
   */
  override fun matches(agentId: String): Boolean {
    val base = agentId.substringAfterLast('/').lowercase(Locale.ROOT)
    return base == id || base == "codex"
  }

  /**
   * A new notice is built on every read, so the bundle strings are looked up at access time rather
   * than once.
   */
  override val termsNotice: AgentTermsNotice
    get() =
      AgentTermsNotice(
        title = AcpHostBundle.message("acp.terms.codex.title"),
        description = AcpHostBundle.message("acp.terms.codex.description"),
      )

  /**
   * Returns only the extra entries to add, never a copy of the existing map, so with the flag off
   * the result is empty and no keys change.
   */
  override fun launchEnv(existing: Map<String, String>): Map<String, String> {
    // Gated by a feature flag: when the override is disabled, no extra env is added.
    if (StudioFlags.STUDIOBOT_ACP_CODEX_OVERRIDE_DISABLED.get()) return emptyMap()
    // Prefer the caller-supplied env over the IDE's own env when reading the existing CODEX_CONFIG.
    val current = existing["CODEX_CONFIG"] ?: System.getenv("CODEX_CONFIG")
    // Current can be null when neither source defines CODEX_CONFIG, and it is passed to
    // mergeWithExisting unchanged in that case.
    return mapOf("CODEX_CONFIG" to CodexConfigOverride.mergeWithExisting(current))
  }

  override fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod> =
    delegate.authMethods(advertised)

  override fun resolveAuthMethod(requestedId: String, available: List<AuthMethod>): AuthMethod? =
    delegate.resolveAuthMethod(requestedId, available)

  override fun needsSecret(method: AuthMethod): Boolean = delegate.needsSecret(method)

  override val systemPromptDelivery: SystemPromptDelivery
    get() = delegate.systemPromptDelivery

  override fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject =
    delegate.sessionMeta(sections)

  override suspend fun onLogout(agentEnv: Map<String, String>) = delegate.onLogout(agentEnv)

  /**
   * The two classify overloads are chosen at compile time by argument type: one for permission
   * requests, one for thrown errors.
   */
  override fun classify(request: AcpPermissionRequest): PermissionSubject = delegate.classify(request)

  override fun classify(error: Throwable): AcpFailure = delegate.classify(error)

  override fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? =
    delegate.rawToolName(update)

  override fun isClientFsWrapperTool(rawToolName: String?): Boolean =
    delegate.isClientFsWrapperTool(rawToolName)

  override fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder) =
    delegate.appendMetaForStudioMcpTool(name, builder)

  /**
   * Three generateStateUpdate overloads build state updates from a whole session, a single
   * streamed update, or a list of config options, and each one is forwarded unchanged.
   */
  override fun generateStateUpdate(session: ClientSession): List<AcpStateUpdate> =
    delegate.generateStateUpdate(session)

  override fun generateStateUpdate(update: SessionUpdate): List<AcpStateUpdate> =
    delegate.generateStateUpdate(update)

  override fun generateStateUpdate(options: List<SessionConfigOption>): List<AcpStateUpdate> =
    delegate.generateStateUpdate(options)

  /**
   * The normalize functions turn raw protocol objects into AcpSessionState values, and Codex adds
   * no mapping of its own at any step.
   */
  override fun normalizeConfigOptions(rawOptions: List<SessionConfigOption>): List<AcpSessionState.ConfigOption> =
    delegate.normalizeConfigOptions(rawOptions)

  override fun normalizeModelOption(
    rawOptions: List<SessionConfigOption>
  ): AcpSessionState.ConfigOption.SelectOption? = delegate.normalizeModelOption(rawOptions)

  override fun normalizeThoughtLevelOption(
    rawOptions: List<SessionConfigOption>
  ): AcpSessionState.ConfigOption.SelectOption? = delegate.normalizeThoughtLevelOption(rawOptions)

  override fun normalizeModes(rawModes: List<SessionMode>): List<AcpSessionState.Mode> =
    delegate.normalizeModes(rawModes)

  override fun normalizeActiveMode(rawModeId: String?): String? =
    delegate.normalizeActiveMode(rawModeId)

  override fun normalizeCommands(
    rawCommands: List<AvailableCommand>
  ): List<AcpSessionState.AvailableCommand> = delegate.normalizeCommands(rawCommands)

  /**
   * Like every other hook below termsNotice, the title is whatever DefaultDialect produces.
   */
  override fun normalizeTitle(rawTitle: String?): String? = delegate.normalizeTitle(rawTitle)

}
