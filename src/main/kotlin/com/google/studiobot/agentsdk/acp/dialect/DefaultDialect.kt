package com.google.studiobot.agentsdk.acp.dialect

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.annotations.UnstableApi
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionConfigSelectOptions
import com.agentclientprotocol.model.SessionMode
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.vars
import com.agentclientprotocol.protocol.JsonRpcException
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.utils.stringContent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The dialect of an agent that follows ACP as written: nothing is added, renamed or hidden. */
@OptIn(UnstableApi::class)
object DefaultDialect : AcpDialect {
  override val id: String = "default"

  override fun matches(agentId: String): Boolean = true

  override fun authMethods(advertised: List<AuthMethod>?): List<AuthMethod> = advertised.orEmpty()

  override fun resolveAuthMethod(requestedId: String, available: List<AuthMethod>): AuthMethod? = available.firstOrNull { it.id.value == requestedId }

  override fun needsSecret(method: AuthMethod): Boolean = method.vars.any { it.secret }

  override val supportsTerminalAuth: Boolean = false

  /** The prompt sections go before the user's first query. */
  override fun systemPromptDelivery(agentInfo: AgentInfo?): SystemPromptDelivery = SystemPromptDelivery.PER_TURN_PREFIX

  override val ideProvidesAgentsMd: Boolean = false

  override fun sessionMeta(sections: Map<PromptSectionType, String>): JsonObject = JsonObject(emptyMap())

  override fun launchEnv(existing: Map<String, String>): Map<String, String> = emptyMap()

  override suspend fun onLogout(agentEnv: Map<String, String>) {}

  override fun promptSectionOperations(interactiveShellEnabled: Boolean): Map<PromptSectionType, PromptSectionOp> = emptyMap()

  override fun normalizeTitle(rawTitle: String?): String? = rawTitle?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

  override fun timelineVisibility(update: SessionUpdate.ToolCallUpdate): TimelineVisibility = TimelineVisibility.SHOW

  /** What the tool call touches, from its ACP kind, its locations and its raw input. */
  override fun classify(request: AcpPermissionRequest): PermissionSubject {
    val input = request.rawInput as? JsonObject
    fun arg(vararg keys: String): String? =
      keys.firstNotNullOfOrNull { key ->
        when (val value = input?.get(key)) {
          is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.joinToString(" ")
          else -> input.stringContent(key)
        }?.takeIf { it.isNotBlank() }
      }
    val name = rawToolName(request) ?: "tool"
    val path = request.locations.firstOrNull() ?: arg("path", "file_path", "filePath", "abs_path")
    fun file(operation: FilePermission.Operation) =
      path?.let { PermissionSubject.File(it, operation, request.newContent.takeIf { operation == FilePermission.Operation.WRITE }, request.diff) }
    return when (request.kind?.lowercase(Locale.ROOT)) {
      "read", "search" -> file(FilePermission.Operation.READ)
      "edit", "move" -> file(FilePermission.Operation.WRITE)
      "delete" -> file(FilePermission.Operation.DELETE)
      "execute" -> arg("command", "cmd", "commandLine")?.let { PermissionSubject.Command(it, arg("shell"), arg("cwd", "workdir", "directory"), name) }
      "fetch" -> arg("url")?.let { PermissionSubject.Network(it) }
      else -> null
    } ?: PermissionSubject.Opaque(name)
  }

  /** A JSON-RPC error of code -32000 (ACP's auth_required), or one that says so, needs a sign-in. */
  override fun classify(error: Throwable): AcpFailure {
    val causes = generateSequence(error) { it.cause.takeIf { cause -> cause !== it } }
    val rpc = causes.filterIsInstance<JsonRpcException>().firstOrNull()
    val authRequired = rpc?.code == AUTH_REQUIRED_CODE || causes.any { it.message?.contains("auth_required", ignoreCase = true) == true || it.message?.contains("authentication required", ignoreCase = true) == true }
    return if (authRequired) AcpFailure.AuthRequired(reason = null) else AcpFailure.Other(firstMessage(error))
  }

  override fun rawToolName(update: SessionUpdate.ToolCallUpdate): String? = update._meta.stringContent("toolName")?.takeIf { it.isNotBlank() } ?: update.title

  override fun rawToolName(request: AcpPermissionRequest): String? = request.meta.stringContent("toolName")?.takeIf { it.isNotBlank() } ?: request.toolName

  override fun isClientFsWrapperTool(rawToolName: String?): Boolean = false

  override fun appendMetaForStudioMcpTool(name: String, builder: JsonObjectBuilder) {}

  override fun toAcpToolName(toolName: String): String = toolName

  override fun generateStateUpdate(session: ClientSession): List<AcpStateUpdate> = buildList {
    if (session.configOptionsSupported) addAll(generateStateUpdate(session.configOptions.value))
    if (session.modesSupported) add(AcpStateUpdate.Modes(normalizeModes(session.availableModes), normalizeActiveMode(session.currentMode.value.value)))
  }

  override fun generateStateUpdate(update: SessionUpdate): List<AcpStateUpdate> =
    when (update) {
      is SessionUpdate.ConfigOptionUpdate -> generateStateUpdate(update.configOptions)
      is SessionUpdate.CurrentModeUpdate -> listOf(AcpStateUpdate.ActiveMode(normalizeActiveMode(update.currentModeId.value)))
      is SessionUpdate.AvailableCommandsUpdate -> listOf(AcpStateUpdate.Commands(normalizeCommands(update.availableCommands)))
      is SessionUpdate.SessionInfoUpdate -> listOfNotNull(normalizeTitle(update.title)?.let(AcpStateUpdate::Title))
      else -> emptyList()
    }

  /** The model and thought level options apart, and the others. */
  override fun generateStateUpdate(options: List<SessionConfigOption>): List<AcpStateUpdate> {
    val model = normalizeModelOption(options)
    val thoughtLevel = normalizeThoughtLevelOption(options)
    val others = normalizeConfigOptions(options).filter { it.id != model?.id && it.id != thoughtLevel?.id }
    return listOf(AcpStateUpdate.ConfigOptions(model, thoughtLevel, others))
  }

  override fun normalizeConfigOptions(rawOptions: List<SessionConfigOption>): List<AcpSessionState.ConfigOption> =
    rawOptions.map { option ->
      when (option) {
        is SessionConfigOption.Select ->
          AcpSessionState.ConfigOption.SelectOption(
            id = option.id.value,
            name = option.name,
            description = option.description,
            currentValue = option.currentValue.value,
            options =
              when (val choices = option.options) {
                is SessionConfigSelectOptions.Flat -> choices.options.map { AcpSessionState.ConfigOption.SelectOption.Item(it.value.value, it.name, it.description) }
                is SessionConfigSelectOptions.Grouped ->
                  choices.groups.flatMap { group -> group.options.map { AcpSessionState.ConfigOption.SelectOption.Item(it.value.value, it.name, it.description, group.name) } }
              },
          )
      }
    }

  override fun normalizeModelOption(rawOptions: List<SessionConfigOption>): AcpSessionState.ConfigOption.SelectOption? =
    selectOptionWithId(rawOptions, MODEL_OPTION_IDS)

  override fun normalizeThoughtLevelOption(rawOptions: List<SessionConfigOption>): AcpSessionState.ConfigOption.SelectOption? =
    selectOptionWithId(rawOptions, THOUGHT_LEVEL_OPTION_IDS)

  private fun selectOptionWithId(rawOptions: List<SessionConfigOption>, ids: Set<String>) =
    normalizeConfigOptions(rawOptions).filterIsInstance<AcpSessionState.ConfigOption.SelectOption>().firstOrNull { it.id.lowercase(Locale.ROOT) in ids }

  override fun selectModelForSlot(slot: ModelSlot, modelOption: AcpSessionState.ConfigOption.SelectOption): String? =
    selectModelForSlot(slot, modelOption, family = null)

  /** The first model whose value or name holds a word of [slot] for [family] (or of any family), not as part of a longer word; the current one for chat. */
  fun selectModelForSlot(slot: ModelSlot, modelOption: AcpSessionState.ConfigOption.SelectOption, family: ModelFamily?): String? {
    val words = (family?.let { listOf(it) } ?: ModelFamily.entries).flatMap { it.words(slot) }.map { Regex("(?<![a-z])$it(?![a-z])", RegexOption.IGNORE_CASE) }
    return modelOption.options.firstOrNull { item -> words.any { it.containsMatchIn(item.value) || it.containsMatchIn(item.name) } }?.value
      ?: modelOption.currentValue.takeIf { slot == ModelSlot.Chat }
  }

  /** The lowest level for quick answers, the highest for reasoning, the current one for chat. */
  override fun selectThoughtLevelForSlot(slot: ModelSlot, thoughtLevelOption: AcpSessionState.ConfigOption.SelectOption): String? =
    when (slot) {
      ModelSlot.Fast -> thoughtLevelOption.options.firstOrNull()?.value
      ModelSlot.Thinking -> thoughtLevelOption.options.lastOrNull()?.value
      ModelSlot.Chat -> thoughtLevelOption.currentValue
    }

  override fun normalizeModes(rawModes: List<SessionMode>): List<AcpSessionState.Mode> = rawModes.map { AcpSessionState.Mode(it.id.value, it.name, it.description) }

  override fun normalizeActiveMode(rawModeId: String?): String? = rawModeId

  override fun normalizeCommands(rawCommands: List<AvailableCommand>): List<AcpSessionState.AvailableCommand> =
    rawCommands.map { AcpSessionState.AvailableCommand(it.name, it.description) }

  private const val AUTH_REQUIRED_CODE = -32000
  private val MODEL_OPTION_IDS = setOf("model", "models", "model_id")
  private val THOUGHT_LEVEL_OPTION_IDS = setOf("thought_level", "thinking", "thinking_level", "reasoning", "reasoning_effort", "effort")
}

/** The model makers whose model names a dialect matches against Studio's model slots. */
enum class ModelFamily(private val fast: List<String>, private val chat: List<String>, private val thinking: List<String>) {
  CLAUDE(listOf("haiku"), listOf("sonnet"), listOf("opus")),
  OPENAI(listOf("mini", "nano"), listOf("codex"), listOf("pro", "high"));

  fun words(slot: ModelSlot): List<String> =
    when (slot) {
      ModelSlot.Fast -> fast
      ModelSlot.Chat -> chat
      ModelSlot.Thinking -> thinking
    }
}

/** Terms the user accepts before the agent's process is started. */
data class AgentTermsNotice(val title: String, val description: String)

/** Where the IDE's prompt sections go: appended through the session's `_meta`, or before the first query. */
enum class SystemPromptDelivery { SESSION_META_APPEND, PER_TURN_PREFIX }

/** Whether a tool call shows in the conversation's timeline. */
enum class TimelineVisibility { SHOW, HIDE }

/** What an ACP permission request is about, in the IDE's permission terms. */
sealed interface PermissionSubject {
  data class File(val path: String, val operation: FilePermission.Operation, val newContent: String? = null, val diff: String? = null) : PermissionSubject

  data class Command(val command: String, val shell: String? = null, val workDir: String? = null, val toolName: String? = null) : PermissionSubject

  data class Network(val url: String) : PermissionSubject

  /** A tool call of which nothing more is known than its name. */
  data class Opaque(val displayName: String) : PermissionSubject
}

/** How an agent's request failed, as the user is told. */
sealed interface AcpFailure {
  /** The agent needs the user to sign in; [reason] is the agent's own word on it. */
  data class AuthRequired(val reason: String?) : AcpFailure

  data class Other(val message: String) : AcpFailure
}

/** The dialects of the agents the IDE knows, tried in turn; [DefaultDialect] for any other. */
object AcpDialects {
  private val known: List<AcpDialect> = listOf(ClaudeDialect, CodexDialect, CopilotDialect, JetskiDialect, AntigravityDialect)

  fun resolve(agentId: String): AcpDialect = known.firstOrNull { it.matches(agentId) } ?: DefaultDialect
}

/** The first non-blank message down the causes of [error]; empty when there is none. */
internal fun firstMessage(error: Throwable): String =
  generateSequence(error) { it.cause.takeIf { cause -> cause !== it } }.firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) }.orEmpty()

/** Deletes the agent's password from the macOS keychain, under service [serviceSuffix] (and account [accountSuffix]). */
internal suspend fun deleteMacKeychainPassword(serviceSuffix: String, accountSuffix: String? = null) {
  if (!SystemInfo.isMac) return
  val command = listOf("security", "delete-generic-password", "-s", serviceSuffix) + listOfNotNull(accountSuffix?.let { "-a" }, accountSuffix)
  withContext(Dispatchers.IO) {
    runCatching { ProcessBuilder(command).redirectErrorStream(true).start().apply { inputStream.readAllBytes() }.waitFor(10, TimeUnit.SECONDS) }
  }
}

/** Rewrites the JSON object in [file] by [transform]; a file that is not a JSON object is left as it is. */
internal fun editJsonFile(file: File, logger: Logger, transform: (JsonObject) -> JsonObject) {
  try {
    val obj = Json.parseToJsonElement(file.readText()) as? JsonObject ?: return
    val edited = transform(obj)
    if (edited != obj) file.writeText(edited.toString())
  } catch (e: Exception) {
    logger.warn("Cannot edit ${file.path}", e)
  }
}

/** The name the agent of this descriptor knows the plug-in's tool [toolName] by: as it is for the built-in agent, else its ACP dialect's. */
fun com.google.studiobot.agentsdk.agents.AgentDescriptor.resolveAcpToolName(toolName: String): String =
  if (isBuiltIn) toolName else AcpDialects.resolve(id).toAcpToolName(toolName)
