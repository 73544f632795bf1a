/*
 * Connects IDE conversations to ACP sessions. BaseAcpSessionHandler opens its session lazily under
 * a mutex on the agent service's shared connection. It streams each prompt turn's updates to an
 * AcpSessionAdapter and announces the start and end of every turn as conversation events.
 * IdePermissionHandler turns an agent's permission request into an AcpPermissionRequest, lets
 * AcpPermissionEvaluator pick an option, and answers Selected or Cancelled.
 * IdeSessionNotificationHandler forwards updates that arrive outside a turn, and create picks the
 * v1 or v2 handler from the protocol version the agent reports.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.agent.AgentInfo
import com.agentclientprotocol.annotations.UnstableApi
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.common.SessionCreationParameters
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.PermissionOption
import com.agentclientprotocol.model.PermissionOptionId
import com.agentclientprotocol.model.RequestPermissionOutcome
import com.agentclientprotocol.model.RequestPermissionResponse
import com.agentclientprotocol.model.SessionConfigId
import com.agentclientprotocol.model.SessionConfigValueId
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.StopReason
import com.agentclientprotocol.model.ToolCallContent
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.SystemPromptDelivery
import com.google.studiobot.agentsdk.acp.v1.AcpV1SessionHandler
import com.google.studiobot.agentsdk.acp.v2.AcpV2SessionHandler
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.AcpStateUpdate
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.applySectionOperations
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** Where an ACP session's news goes: the conversation that talks to the agent. */
interface AcpSessionAdapter {
  /** A notification of the agent: a piece of its message or thought, a tool call, a change of the session. */
  fun onSessionUpdate(update: SessionUpdate)

  /** The session [sessionId] is open with the agent [agentInfo]; [updates] is its state as the dialect reads it. */
  fun onSessionOpened(sessionId: String, agentInfo: AgentInfo?, updates: List<AcpStateUpdate>)

  /**
   * State changes that come back as a reply, such as the full set of config options after one is
   * set.
   */
  fun onStateUpdates(updates: List<AcpStateUpdate>)
}

/** Hands the notifications an agent sends outside a prompt turn to the session's [AcpSessionAdapter]. */
class IdeSessionNotificationHandler(private val sessionAdapter: AcpSessionAdapter?) {
  fun handleNotification(notification: SessionUpdate) {
    // With no adapter, the update is only logged and then dropped.
    if (sessionAdapter == null) LOG.info("No conversation takes $notification") else sessionAdapter.onSessionUpdate(notification)
  }

  private companion object {
    val LOG = AcpLogger.getInstance(IdeSessionNotificationHandler::class.java)
  }
}

/**
 * Answers an agent's permission requests for the tool calls of conversation [conversationId]: the
 * permission mode, the user's grants, the supervisor or, at last, the user decide
 * ([AcpPermissionEvaluator]), and the option of the agent that matches the decision is chosen.
 */
class IdePermissionHandler(private val project: Project, private val conversationId: String?) {
  suspend fun requestPermissions(toolCall: SessionUpdate.ToolCallUpdate, permissions: List<PermissionOption>, _meta: JsonElement?): RequestPermissionResponse {
    // Without a conversation id or a live conversation, the evaluator runs with no model, goal or
    // user prompt.
    val conversation = conversationId?.let { ConversationManager.getInstance(project).getConversation(it) }
    // Only the first diff of the tool call counts: its path joins the locations and its new text
    // becomes newContent.
    val diff = toolCall.content.orEmpty().filterIsInstance<ToolCallContent.Diff>().firstOrNull()
    // Locations are deduplicated, so a diff on a listed path adds nothing; meta passed with the
    // request wins over the tool call's own.
    val request =
      AcpPermissionRequest(
        toolCallId = toolCall.toolCallId.value,
        toolName = toolCall.title,
        kind = toolCall.kind?.name?.lowercase(),
        rawInput = toolCall.rawInput,
        options = permissions.map { AcpPermissionOption(it.optionId.value, it.name, it.kind.name) },
        locations = (toolCall.locations.orEmpty().map { it.path } + listOfNotNull(diff?.path)).distinct(),
        newContent = diff?.newText,
        meta = _meta ?: toolCall._meta,
      )
    // The dialect is taken from the conversation's agent descriptor.
    val dialect = AcpDialects.resolve(conversation?.metadata?.value?.agentDescriptor?.id.orEmpty())
    // When the decision falls to the user, approval picks the agent's allow-once option, else any
    // allow option, and refusal picks a reject option; a model that fails to resolve is passed as
    // null.
    val chosen =
      AcpPermissionEvaluator.evaluate(
        request,
        project,
        dialect,
        model = conversation?.let { runCatching { it.resolveModel() }.getOrNull() },
        userGoal = conversation?.lastUserQuery(),
        userPromptHandler =
          conversation?.let { c ->
            { generic, options ->
              if (c.askAcpPermission(toolCall, generic) is PermissionDecision.Approved) options.findAllowOnce() ?: options.findAllow() else options.findReject()
            }
          },
      )
    // When no option is chosen, for whatever reason, the agent is answered with Cancelled.
    return RequestPermissionResponse(chosen?.let { RequestPermissionOutcome.Selected(PermissionOptionId(it.id)) } ?: RequestPermissionOutcome.Cancelled)
  }
}

/**
 * One conversation's session with an ACP agent, in the agent's protocol version: opens the session
 * with the IDE's prompt sections as the dialect wants them, sends the user's queries and sets its
 * config options. What the agent sends back goes to the [sessionAdapter].
 */
@OptIn(UnstableApi::class)
open class BaseAcpSessionHandler(
  val protocolVersion: Int,
  private val project: Project,
  val dialect: AcpDialect,
  private val sessionAdapter: AcpSessionAdapter? = null,
  val agentDescriptor: AgentDescriptor,
  private val eventDispatcher: (ConversationEvent) -> Unit,
) {
  /**
   * Looked up on every use, so it is always the service's current agent for this id.
   */
  private val agent: AcpAgent
    get() = AcpAgentService.getInstance(project).getAgent(agentDescriptor.id)

  /**
   * Keeps two concurrent openSession calls from opening two sessions.
   */
  private val sessionLock = Mutex()
  @Volatile private var session: ClientSession? = null
  @Volatile private var agentInfo: AgentInfo? = null

  /**
   * Built afresh on each read from the dialect's operations applied to an empty map, so a change
   * of the interactive-shell flag shows in later sessions and turns.
   */
  private val sections: Map<PromptSectionType, String>
    get() = applySectionOperations(emptyMap(), dialect.promptSectionOperations(StudioBotFlags.getInstance().isInteractiveShellToolEnabled()))

  /** The conversation's session, opened on first use. */
  suspend fun openSession(conversationId: String): ClientSession =
    sessionLock.withLock {
      session?.let { return@withLock it }
      // The agent info is kept for the system-prompt decision in prompt.
      val connection = agent.getOrCreateConnection() ?: error("The ACP agent ${agentDescriptor.displayName} is not configured with a command")
      agentInfo = connection.agentInfo
      // The dialect may carry the prompt sections in the session's metadata; empty metadata is
      // sent as null.
      val meta = dialect.sessionMeta(sections).takeIf { it.isNotEmpty() }
      // A project without a base path throws here.
      val params = SessionCreationParameters(project.basePath!!, emptyList(), meta)
      val operations = IdeClientSessionOperations(project, conversationId, sessionAdapter = sessionAdapter)
      // A null sessionId asks for a fresh session, unless the agent already holds one for this
      // conversation, which is then reused.
      val opened = agent.getOrCreateSession(conversationId, null, params, operations) ?: error("The ACP agent ${agentDescriptor.displayName} opened no session")
      // The adapter hears of the session, with the dialect's reading of its initial state, before
      // the session is stored here.
      sessionAdapter?.onSessionOpened(opened.sessionId.value, connection.agentInfo, dialect.generateStateUpdate(opened))
      session = opened
      opened
    }

  /** Sends the user's [text] as one turn and returns why the agent ended it; the first turn carries the prompt sections when the dialect wants them there. */
  suspend fun prompt(conversationId: String, trajectoryId: String, text: String, isFirstTurn: Boolean): StopReason {
    // Every turn is bracketed by UserQueryStarted and UserQueryFinished, even when opening the
    // session fails.
    eventDispatcher(ConversationEvent.UserQueryStarted(trajectoryId, conversationId = conversationId))
    var error: Throwable? = null
    try {
      val session = openSession(conversationId)
      // Sections are prepended only on the first turn, only when non-empty, and only for dialects
      // that want the system prompt as a per-turn prefix; a blank line separates them from the
      // text.
      val prefix = buildPrompt(sections).takeIf { isFirstTurn && it.isNotEmpty() && dialect.systemPromptDelivery(agentInfo) == SystemPromptDelivery.PER_TURN_PREFIX }
      // Kept when the flow ends without a prompt response.
      var stopReason = StopReason.END_TURN
      // Updates go to the adapter as they arrive, and the prompt response sets the stop reason.
      session.prompt(listOf(ContentBlock.Text(listOfNotNull(prefix, text).joinToString("\n\n")))).collect { event ->
        when (event) {
          is Event.SessionUpdateEvent -> sessionAdapter?.onSessionUpdate(event.update)
          is Event.PromptResponseEvent -> stopReason = event.response.stopReason
        }
      }
      return stopReason
    } catch (e: Throwable) {
      error = e
      throw e
    } finally {
      // NonCancellable, so the finish event is sent even when the turn is cancelled; it carries
      // the error, which is null on success.
      withContext(NonCancellable) { eventDispatcher(ConversationEvent.UserQueryFinished(trajectoryId, error, conversationId = conversationId)) }
    }
  }

  /** Sets config option [configId] of the session to [value]; the agent answers with all its options as they now stand. */
  suspend fun setConfigOption(conversationId: String, configId: String, value: AcpSessionState.ConfigOptionValue) {
    // Booleans are sent as the value ids "true" or "false".
    val raw =
      when (value) {
        is AcpSessionState.ConfigOptionValue.StringValue -> value.value
        is AcpSessionState.ConfigOptionValue.BoolValue -> value.value.toString()
      }
    // Opens the session first if needed.
    val response = openSession(conversationId).setConfigOption(SessionConfigId(configId), SessionConfigValueId(raw))
    sessionAdapter?.onStateUpdates(dialect.generateStateUpdate(response.configOptions))
  }

  /** Asks the agent to stop the turn it is in. */
  suspend fun cancel() {
    // Does nothing before a session is open.
    session?.cancel()
  }

  companion object {
    /** Connects to the agent of [agentDescriptor] and returns the session handler of the protocol version it speaks. */
    suspend fun create(
      project: Project,
      agentDescriptor: AgentDescriptor,
      sessionAdapter: AcpSessionAdapter?,
      eventDispatcher: (ConversationEvent) -> Unit,
    ): BaseAcpSessionHandler {
      val agent = AcpAgentService.getInstance(project).getAgent(agentDescriptor.id)
      val connection = agent.getOrCreateConnection() ?: error("The ACP agent ${agentDescriptor.displayName} is not configured with a command")
      // An agent that reports no protocol version is treated as version 1.
      return if ((connection.agentInfo?.protocolVersion ?: 1) >= 2) AcpV2SessionHandler(project, agent.dialect, sessionAdapter, agentDescriptor, eventDispatcher)
      else AcpV1SessionHandler(project, agent.dialect, sessionAdapter, agentDescriptor, eventDispatcher)
    }
  }
}
