package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.TerminalAuth
import com.agentclientprotocol.model.args
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.studiobot.agentsdk.acp.AcpLogger
import com.google.studiobot.agentsdk.acp.resolveHarnessHome
import com.intellij.util.EnvironmentUtil
import java.io.File
import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Dialect for the GitHub Copilot CLI. */
object CopilotDialect : AcpDialect by DefaultDialect {
  override val id = "copilot-acp"
  override val supportsTerminalAuth = true

  override fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod> {
    return DefaultDialect.authMethods(advertised).map { method ->
      if (method.args != null || !isTerminalAuthMethod(method)) {
        method
      } else {
        AuthMethod.TerminalAuth(
          id = method.id,
          name = method.name,
          description = method.description,
          args = extractTerminalAuthArgs(method),
          _meta = method._meta,
        )
      }
    }
  }

  /**
   * Resolution runs against the converted list, so a requested id gets the TerminalAuth form of
   * its method.
   */
  override fun resolveAuthMethod(
    requestedId: String,
    available: List<AuthMethod>,
  ) = DefaultDialect.resolveAuthMethod(requestedId, authMethods(available))

  /**
   * Copilot terminal auth may not be declared as a [AuthMethod.TerminalAuth].
   * Accept either the terminal-auth metadata or the known Copilot ids.
   */
  private fun isTerminalAuthMethod(method: AuthMethod): Boolean =
    method.id.value == "github-login" ||
      method.id.value == "copilot-login" ||
      getTerminalAuthMetadata(method) != null

  /**
   * Non-string and null array entries are dropped; a missing, non-array or empty "args" falls back
   * to ["login"].
   */
  private fun extractTerminalAuthArgs(method: AuthMethod): List<String> {
    return getTerminalAuthMetadata(method)
      ?.get("args")
      ?.let { it as? JsonArray }
      ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
      ?.takeIf { it.isNotEmpty() }
      ?: listOf("login")
  }

  override fun terminalAuthConfig(
    baseConfig: LocalAcpAgentConfig,
    method: AuthMethod,
  ): LocalAcpAgentConfig {
    val metaCommand =
      getTerminalAuthMetadata(method)?.get("command")?.let { it as? JsonPrimitive }
        ?.contentOrNull
        ?.takeIf { it.isNotBlank() }

    // A metadata command is used only when it names an existing file; otherwise the base agent
    // command is kept.
    return if (metaCommand != null && File(metaCommand).exists()) {
      baseConfig.copy(name = metaCommand, args = method.args ?: emptyList())
    } else {
      // Without a usable metadata command, the agent binary is reused for login, so its ACP-mode
      // flags are stripped; left in, the process would start as an ACP server instead of running
      // the login flow.
      val cleanArgs = baseConfig.args.filter { it != "--acp" && it != "--stdio" }
      baseConfig.copy(args = cleanArgs + (method.args ?: emptyList()))
    }
  }

  private fun getTerminalAuthMetadata(method: AuthMethod): JsonObject? {
    return (method._meta as? JsonObject)?.get("terminal-auth") as? JsonObject
  }

  /**
   * Any existing COPILOT_AUTO_UPDATE value is replaced, because the right-hand pair wins in
   * Map.plus.
   */
  override fun launchEnv(existing: Map<String, String>): Map<String, String> =
    existing + ("COPILOT_AUTO_UPDATE" to "false")

  override suspend fun onLogout(agentEnv: Map<String, String>) {
    // The stored credential and the config.json entries are both cleared so no cached login
    // survives logout.
    deleteMacKeychainPassword("copilot-cli")
    clearStateDirectory(copilotHome(agentEnv))
  }

  /** Resolved `$COPILOT_HOME`: agent-env override, then process env var, then `.copilot`. */
  internal fun copilotHome(agentEnv: Map<String, String>): Path =
    resolveHarnessHome(agentEnv["COPILOT_HOME"] ?: EnvironmentUtil.getValue("COPILOT_HOME"), ".copilot")

  /**
   * Clear the logged-in user entries in `config.json`, if the file exists.
   * Other entries are left untouched.
   */
  internal fun clearStateDirectory(home: Path) {
    home.resolve("config.json").toFile().takeIf { it.isFile }?.let {
      editJsonFile(it, logger) { obj -> removeLoggedInUsers(obj) }
    }
  }

  /**
   * Return the JSON object with the logged-in user entries (snake_case and camelCase keys)
   * dropped. Other entries are preserved.
   */
  private fun removeLoggedInUsers(obj: JsonObject): JsonObject {
    // Both snake_case and camelCase keys are removed, so either spelling in the file is cleared.
    val map = obj.toMutableMap()
    map.remove("logged_in_users")
    map.remove("last_logged_in_user")
    map.remove("loggedInUsers")
    map.remove("lastLoggedInUser")
    return JsonObject(map)
  }

  private val logger = AcpLogger.getInstance(CopilotDialect::class.java)

  /**
   * Agent ids recognized by this dialect, compared lowercased after dropping any
   * `/`-separated prefix and trailing `@version`.
   */
  val AGENT_IDS = setOf("copilot-acp", "copilot", "github-copilot", "github-copilot-cli", "copilot-cli")

  override fun matches(agentId: String) =
    agentId.substringAfterLast('/').substringBefore('@').lowercase() in AGENT_IDS
}
