/*
 * Unit tests of the ACP dialects, the objects that adapt the agent client protocol to particular
 * agents. Each test calls one dialect hook with hand-built protocol values and checks the result,
 * so the tests share no state. AcpDialects.resolve picks the dialect from an agent id. The other
 * tests cover how dialects rewrite auth methods, launch arguments and tool names, and decide what
 * the timeline shows. They also cover how DefaultDialect or a specific dialect reads permission
 * requests, session config options and errors.
 */
package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.annotations.UnstableApi
import com.agentclientprotocol.model.AgentCapabilities
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AuthMethodId
import com.agentclientprotocol.model.SessionConfigGroupId
import com.agentclientprotocol.model.SessionConfigId
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionConfigSelectGroup
import com.agentclientprotocol.model.SessionConfigSelectOption
import com.agentclientprotocol.model.SessionConfigSelectOptions
import com.agentclientprotocol.model.SessionConfigValueId
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolCallId
import com.agentclientprotocol.model.ToolCallStatus
import com.agentclientprotocol.model.args
import com.agentclientprotocol.protocol.JsonRpcException
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.permissions.FilePermission
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

@OptIn(UnstableApi::class)
class AcpDialectsTest {
  @Test
  fun `agents get their dialect by the last segment of their id, any other the default one`() {
    // Only the last segment counts: "vendor/Claude-Code" reduces to "Claude-Code", and
    // "/opt/bin/Codex" reduces to "Codex".
    assertSame(ClaudeDialect, AcpDialects.resolve("vendor/Claude-Code"))
    assertSame(CodexDialect, AcpDialects.resolve("/opt/bin/Codex"))
    // An id with a version suffix after "@" still resolves to Copilot.
    assertSame(CopilotDialect, AcpDialects.resolve("github-copilot-cli@1.2"))
    assertSame(JetskiDialect, AcpDialects.resolve("jetski_acp"))
    assertSame(AntigravityDialect, AcpDialects.resolve("antigravity"))
    // "claude-code/x" reduces to "x", so the earlier Claude segment is ignored and the default
    // applies.
    assertSame(DefaultDialect, AcpDialects.resolve("claude-code/x"))
  }

  @Test
  fun `Claude's own logins give way to an API key, which needs a secret`() {
    // "claude-login" is dropped, "sso" is kept, and an "api-key" method is appended at the end.
    val methods = ClaudeDialect.authMethods(listOf(AuthMethod(AuthMethodId("claude-login"), "Log in"), AuthMethod(AuthMethodId("sso"), "SSO")))
    assertEquals(listOf("sso", "api-key"), methods.map { it.id.value })
    // Only the appended api-key method needs a secret.
    assertTrue(ClaudeDialect.needsSecret(methods.last()))
    assertFalse(ClaudeDialect.needsSecret(methods.first()))
  }

  @Test
  fun `Copilot's login becomes a terminal sign-in, run without the agent's ACP flags`() {
    // The GitHub login becomes a single method whose args are just "login".
    val login = CopilotDialect.authMethods(listOf(AuthMethod(AuthMethodId("github-login"), "GitHub"))).single()
    assertEquals(listOf("login"), login.args)
    // "--acp" and "--stdio" are removed and "--banner" is kept, then the login args are appended,
    // which gives ["--banner", "login"] under the same name.
    val config = CopilotDialect.terminalAuthConfig(LocalAcpAgentConfig("copilot", listOf("--acp", "--stdio", "--banner")), login)
    assertEquals("copilot" to listOf("--banner", "login"), config.name to config.args)
  }

  @Test
  fun `Codex hides a guardian review once it has completed`() {
    // Builds an update carrying only an id and a status.
    fun visibility(id: String, status: ToolCallStatus) = CodexDialect.timelineVisibility(SessionUpdate.ToolCallUpdate(ToolCallId(id), status = status))
    // Only an id with the guardian_assessment prefix and a COMPLETED status is hidden; in progress
    // or with another id it shows.
    assertEquals(TimelineVisibility.HIDE, visibility("guardian_assessment:1", ToolCallStatus.COMPLETED))
    assertEquals(TimelineVisibility.SHOW, visibility("guardian_assessment:1", ToolCallStatus.IN_PROGRESS))
    assertEquals(TimelineVisibility.SHOW, visibility("call-1", ToolCallStatus.COMPLETED))
  }

  @Test
  fun `Jetski gets its process-per-session flag unless it is set, and plain tool names`() {
    // Returns only the arguments to add, so "--verbose" is not echoed and the flag is added
    // because it was absent.
    assertEquals(listOf("--process-per-session"), JetskiDialect.launchArgs(listOf("--verbose")))
    // A flag given with a value, even "=false", counts as set, so nothing is added.
    assertEquals(emptyList(), JetskiDialect.launchArgs(listOf("--process-per-session=false")))
    // "Run default_api:grep_search?" loses the "Run " text, the default_api prefix and the
    // question mark; a title without that prefix is left unchanged.
    assertEquals("grep_search", JetskiDialect.normalizeToolName("Run default_api:grep_search?"))
    assertEquals("Run the tests?", JetskiDialect.normalizeToolName("Run the tests?"))
  }

  @Test
  fun `Antigravity takes the prompt through the session's meta only when the agent opts in`() {
    // The opt-in is the string "true" under _meta, at antigravity.systemPrompt.append.
    val optedIn = buildJsonObject { putJsonObject("antigravity") { putJsonObject("systemPrompt") { put("append", "true") } } }
    // Without agent info the prompt goes as a prefix on each turn.
    assertEquals(SystemPromptDelivery.PER_TURN_PREFIX, AntigravityDialect.systemPromptDelivery(null))
    assertEquals(SystemPromptDelivery.SESSION_META_APPEND, AntigravityDialect.systemPromptDelivery(AgentInfo(capabilities = AgentCapabilities(_meta = optedIn))))
  }

  @Test
  fun `a permission request is read by its tool kind, and one of no known kind by its name`() {
    // List inputs become JSON arrays of strings and all other values become JSON strings, as a
    // real request's raw input would be.
    fun classify(kind: String, input: Map<String, Any>, locations: List<String> = emptyList()) =
      DefaultDialect.classify(
        AcpPermissionRequest(
          "call-1",
          "Some tool",
          kind,
          buildJsonObject { input.forEach { (k, v) -> if (v is List<*>) put(k, buildJsonArray { v.forEach { add(kotlinx.serialization.json.JsonPrimitive(it.toString())) } }) else put(k, v.toString()) } },
          emptyList(),
          locations,
        )
      )
    // An execute request's command array is joined with spaces into "git status", and it carries
    // the cwd and the tool title.
    assertEquals(PermissionSubject.Command("git status", null, "/w", "Some tool"), classify("execute", mapOf("command" to listOf("git", "status"), "cwd" to "/w")))
    // An edit with no input takes its file from the request's locations, as a write.
    assertEquals(PermissionSubject.File("/w/A.kt", FilePermission.Operation.WRITE), classify("edit", emptyMap(), listOf("/w/A.kt")))
    assertEquals(PermissionSubject.Network("https://example.com"), classify("fetch", mapOf("url" to "https://example.com")))
    // An execute request with no command falls back to Opaque, carrying the tool's title.
    assertEquals(PermissionSubject.Opaque("Some tool"), classify("execute", emptyMap()))
  }

  @Test
  fun `the model and thought level options are told apart from the others`() {
    // Each value id gets its upper-cased form as display name, so "m1" shows as "M1".
    fun flat(vararg values: String) = SessionConfigSelectOptions.Flat(values.map { SessionConfigSelectOption(SessionConfigValueId(it), it.uppercase()) })
    val options =
      listOf(
        SessionConfigOption.Select(SessionConfigId("mode"), "Mode", null, SessionConfigValueId("ask"), flat("ask", "code")),
        SessionConfigOption.Select(SessionConfigId("model"), "Model", null, SessionConfigValueId("m1"), flat("m1", "m2")),
        SessionConfigOption.Select(
          SessionConfigId("reasoning_effort"),
          "Effort",
          null,
          SessionConfigValueId("high"),
          SessionConfigSelectOptions.Grouped(listOf(SessionConfigSelectGroup(SessionConfigGroupId("g"), "Levels", listOf(SessionConfigSelectOption(SessionConfigValueId("high"), "High"))))),
        ),
      )
    // All three options yield one ConfigOptions update.
    val update = DefaultDialect.generateStateUpdate(options).single() as AcpStateUpdate.ConfigOptions
    // The model option keeps "m1" as current, and its current item carries the name "M1".
    assertEquals("m1" to "M1", update.modelOption?.currentValue to update.modelOption?.currentItem?.name)
    // reasoning_effort becomes the thought level option, and its grouped values keep the group
    // name "Levels".
    assertEquals("Levels", update.thoughtLevelOption?.options?.single()?.group)
    // Only the options that are neither model nor thought level stay in configOptions.
    assertEquals(listOf("mode"), update.configOptions.map { it.id })
  }

  @Test
  fun `a slot takes the first model that holds its word as a word of its own`() {
    val models = AcpSessionState.ConfigOption.SelectOption("model", "Model", null, "gemini-2.5-pro", listOf("gemini-2.5-pro", "gpt-5-mini").map { AcpSessionState.ConfigOption.SelectOption.Item(it, it) })
    // Fast picks gpt-5-mini even though gemini-2.5-pro is the current value, so the current value
    // does not decide the slot.
    assertEquals("gpt-5-mini", DefaultDialect.selectModelForSlot(ModelSlot.Fast, models))
    assertEquals("gemini-2.5-pro", DefaultDialect.selectModelForSlot(ModelSlot.Thinking, models))
  }

  @Test
  fun `an auth_required error asks for a sign-in, with Claude's message as the reason`() {
    // The JSON-RPC error with code -32000 is read as a sign-in request by both dialects. Only
    // Claude's dialect keeps its message as the reason.
    val error = JsonRpcException(-32000, "Please run /login")
    assertEquals(AcpFailure.AuthRequired(null), DefaultDialect.classify(error))
    assertEquals(AcpFailure.AuthRequired("Please run /login"), ClaudeDialect.classify(error))
    // A plain exception that is not a JSON-RPC error becomes Other with its message.
    assertEquals(AcpFailure.Other("Disk full"), DefaultDialect.classify(IllegalStateException("Disk full")))
  }
}
