/*
 * Keeps conversations as one JSON file each in a directory, guarded by an operating-system file
 * lock so that only one IDE instance reads and writes them. Saving flattens a trajectory into
 * stored steps and keeps only user queries, model responses and tool calls. Loading rebuilds each
 * conversation by replaying those steps into a fresh trajectory. Tool payloads are written with
 * the serializer of the registered tool that produced them, and read back with the tool whose
 * serialization id matches.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Whether the project's conversations are at hand, or held by another IDE instance. */
sealed interface ConversationsState {
  data object Loaded : ConversationsState

  data object Locked : ConversationsState
}

/**
 * Keeps a project's conversations in [directory], one JSON file each: their title, agent, model and
 * steps. A lock file keeps a second IDE instance on the same project from using them at once.
 */
internal class ConversationStore(private val directory: Path) {
  /**
   * Non-null exactly while this process owns the store.
   */
  private var lock: FileLock? = null

  /**
   * Takes the store for this instance; false while another instance holds it. A project with no
   * stored conversation has nothing to hold until [create] asks for the store to be made.
   */
  @Synchronized
  fun tryLock(create: Boolean = false): Boolean {
    // A call made after a successful lock returns true without touching the file again.
    if (lock != null) return true
    // With no directory and create false, this reports success without locking anything, so a
    // fresh project loads as empty. Save later passes create as true, which makes the directory
    // and takes the lock.
    if (!create && Files.notExists(directory)) return true
    Files.createDirectories(directory)
    val channel = FileChannel.open(directory.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    // FileChannel.tryLock returns null while another process holds the lock, and throws when this
    // JVM already holds it. runCatching turns that throw into null as well, and the unused channel
    // is then closed.
    lock = runCatching { channel.tryLock() }.getOrNull()
    if (lock == null) channel.close()
    return lock != null
  }

  fun release() {
    // Closing the channel also releases the file lock.
    lock?.channel()?.close()
    lock = null
  }

  /** The stored conversations, oldest first; a file that cannot be read is left out. */
  fun load(project: Project, manager: ConversationManager): List<Conversation> =
    if (Files.notExists(directory)) emptyList()
    else Files.list(directory).use { files -> files.filter { it.toString().endsWith(".json") }.toList() }
      .mapNotNull { file ->
        runCatching { JSON.decodeFromString<StoredConversation>(Files.readString(file)) }
          .onFailure { LOG.warn("Cannot read the conversation in $file", it) }
          .getOrNull()
      }
      .sortedBy { it.created }
      .map { restore(project, manager, it) }

  fun save(conversation: Conversation, created: Long) {
    val state = conversation.state.value
    val steps = state.trajectory.steps
    // Tool call steps do not carry their own arguments, so they are looked up by tool call id in
    // the model responses that issued them. A call with no matching response is stored without
    // args.
    val toolCallArgs = steps.filterIsInstance<ModelResponseStep>().flatMap { it.toolCalls }.associate { it.id to it.args }
    // The tools are gathered from the providers only when some step has a payload to store.
    val tools = lazy { tools(conversation.project) }
    val stored =
      StoredConversation(
        id = conversation.id,
        created = created,
        title = state.metadata.title,
        agentId = state.metadata.agentDescriptor.id,
        agentName = state.metadata.agentDescriptor.displayName,
        modelId = state.metadata.modelId?.toString(),
        steps =
          steps.mapNotNull { step ->
            when (step) {
              is UserQueryStep ->
                StoredStep(
                  USER_QUERY,
                  step.id,
                  text = step.query,
                  references = step.payloads.filterIsInstance<UserQueryStep.UserQueryPayload.Reference>().map { StoredReference(it.promptString, it.textRangeStart, it.textRangeEnd, it.shortName, it.detailedName, it.category.name) },
                )
              is ModelResponseStep ->
                StoredStep(MODEL_RESPONSE, step.id, text = step.text, thought = step.thought, toolCalls = step.toolCalls.map { StoredToolCall(it.id, it.name, it.args) })
              is ToolCallStep ->
                StoredStep(
                  TOOL_CALL,
                  step.id,
                  text = step.response.message,
                  toolCallId = step.toolCallId,
                  toolName = step.toolName,
                  args = toolCallArgs[step.toolCallId],
                  status = step.status.takeIf { it.isFinalState }?.name ?: StepStatus.INTERRUPTED.name,
                  isError = step.response.executionStatus.isError,
                  payload = step.payload?.let { storedPayload(tools.value, step.toolName, it) },
                )
              else -> null
            }
          },
      )
    // This check comes after serialization, so the work is thrown away when another instance holds
    // the store. Passing create as true makes the directory on a project's first save. The file is
    // named by conversation id, so each save overwrites the last one.
    if (!tryLock(create = true)) return
    Files.writeString(directory.resolve("${conversation.id}.json"), JSON.encodeToString(stored))
  }

  private fun restore(project: Project, manager: ConversationManager, stored: StoredConversation): Conversation {
    // Only the plug-in's own agent id maps back to the shared descriptor; any other id builds a
    // new descriptor from the stored id and name.
    val descriptor = if (stored.agentId == NON_ACP_AGENT_DESCRIPTOR.id) NON_ACP_AGENT_DESCRIPTOR else AgentDescriptor(stored.agentId, stored.agentName)
    // The agent configuration is not stored, so every restored conversation runs the generic
    // agent.
    val conversation = Conversation(project, stored.id, AgentConfigurations.genericAgent(), descriptor, manager, isEphemeral = false)
    val trajectory = conversation.state.value.trajectory
    val tools = lazy { tools(project) }
    for (step in stored.steps) {
      conversation.addStep(
        trajectory,
        when (step.type) {
          // Any type other than the user query and model response strings is read as a tool call.
          USER_QUERY ->
            UserQueryStep(
              step.id,
              step.text.orEmpty(),
              payloads =
                step.references.map {
                  // A category name that matches no entry falls back to UNKNOWN instead of failing
                  // the load.
                  UserQueryStep.UserQueryPayload.Reference(it.promptString, it.start, it.end, it.shortName, it.detailedName,
                    UserQueryStep.UserQueryPayload.ReferenceCategory.entries.find { c -> c.name == it.category } ?: UserQueryStep.UserQueryPayload.ReferenceCategory.UNKNOWN)
                },
            )
          MODEL_RESPONSE ->
            ModelResponseStep(step.id).apply { append(ModelResponse(text = step.text, thinking = step.thought, toolCalls = step.toolCalls.map { ToolCall(it.id, it.name, it.args) })) }
          else ->
            MutableToolCallStep(step.id, step.toolCallId.orEmpty(), step.toolName.orEmpty(), AgentRun.parseArgs(step.args ?: "{}")) { conversation.trajectoryModified(trajectory) }.apply {
              // A payload that no tool can read back is dropped, while the step still gets its
              // response and status.
              step.payload?.let { restoredPayload(tools.value, it) }?.let { updatePayload(it) }
              setResponse(Response(step.text, if (step.isError) ToolExecutionStatus.ERROR_OCCURRED else ToolExecutionStatus.OK))
              // A missing status reads as INTERRUPTED. This matches what save writes for
              // unfinished steps, such as a tool call still running at dispose.
              updateStatus(StepStatus.valueOf(step.status ?: StepStatus.INTERRUPTED.name))
            }
        },
      )
    }
    conversation.updateMetadata {
      // The query count is recomputed from the stored steps, so a restored conversation with one
      // or more queries passes hasUserQuery and is saved again. A model id that cannot be parsed
      // becomes null, which runs the default model.
      it.copy(title = stored.title, modelId = stored.modelId?.let(ModelId::parseOrNull), userQueryCount = stored.steps.count { s -> s.type == USER_QUERY })
    }
    return conversation
  }

  /** [payload] in the stored form of the tool of [tools] named [toolName] that made it; null if no such tool can store it. */
  @Suppress("UNCHECKED_CAST")
  private fun storedPayload(tools: List<Tool<*>>, toolName: String, payload: ToolCallPayload<*>): StoredPayload? =
    tools.filter { it.name == toolName }.firstNotNullOfOrNull { tool ->
      runCatching { StoredPayload(tool.serializationId, JSON.encodeToJsonElement(tool.payloadSerializer as KSerializer<ToolCallPayload<*>>, payload)) }.getOrNull()
    }

  /** The payload read back by the tool of [tools] whose stored form it is; null if none reads it. */
  private fun restoredPayload(tools: List<Tool<*>>, stored: StoredPayload): ToolCallPayload<*>? =
    tools.firstOrNull { it.serializationId == stored.serializationId }?.let { tool ->
      runCatching { JSON.decodeFromJsonElement(tool.payloadSerializer, stored.data) }.onFailure { LOG.warn("Cannot read a ${stored.serializationId} payload", it) }.getOrNull()
    }

  /** The tools of every tool set the registered providers offer. */
  private fun tools(project: Project): List<Tool<*>> =
    ToolsProvider.EP_NAME.extensionList.flatMap { provider -> ToolSetId.entries.mapNotNull { provider.getToolSet(project, it) } }.flatMap { it.tools }

  /**
   * The property names are the JSON keys; renaming one leaves that value unread in existing files,
   * because unknown keys are skipped.
   */
  @Serializable
  private class StoredConversation(
    val id: String,
    val created: Long,
    val title: String,
    val agentId: String,
    val agentName: String,
    val modelId: String? = null,
    val steps: List<StoredStep>,
  )

  /**
   * One shape serves all three step kinds. Fields a kind does not use keep their defaults and are
   * left out of the JSON.
   */
  @Serializable
  private class StoredStep(
    val type: String,
    val id: String,
    val text: String? = null,
    val thought: String? = null,
    val toolCalls: List<StoredToolCall> = emptyList(),
    val toolCallId: String? = null,
    val toolName: String? = null,
    val args: String? = null,
    val status: String? = null,
    val isError: Boolean = false,
    val references: List<StoredReference> = emptyList(),
    val payload: StoredPayload? = null,
  )

  /** A tool call's payload, as the tool of [serializationId] writes it. */
  @Serializable private class StoredPayload(val serializationId: String, val data: JsonElement)

  /**
   * Arguments are kept as a string; only tool call steps parse their stored args back with
   * parseArgs.
   */
  @Serializable private class StoredToolCall(val id: String, val name: String, val args: String)

  @Serializable
  private class StoredReference(val promptString: String, val start: Int, val end: Int, val shortName: String, val detailedName: String, val category: String)

  private companion object {
    val LOG = Logger.getInstance(ConversationStore::class.java)
    /**
     * Ignoring unknown keys lets files that carry fields this class lacks still load.
     */
    val JSON = Json { ignoreUnknownKeys = true }
    /**
     * These strings are written into every stored step. Changing the first two makes older files
     * read those steps as tool calls.
     */
    const val USER_QUERY = "userQuery"
    const val MODEL_RESPONSE = "modelResponse"
    const val TOOL_CALL = "toolCall"
  }
}
