/*
 * Turns agent conversation events into Gemini telemetry records sent through MetricsReporter. When
 * a conversation is created or loaded and the agent V2 telemetry flag is on, a per-conversation
 * listener is attached and remembered by conversation id. Deleting the conversation detaches that
 * listener. The listener keeps per-trajectory state: parent links, active user queries and active
 * model requests. Each event it receives is wrapped in an envelope built from that state and the
 * conversation's metadata, then passed to the outer class's handlers. Trackers must be stored by
 * the start events before the matching finish events read and remove them, or timing and query ids
 * come out null.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.ChatBotEvent.PlanningModeEvent
import com.android.studio.ml.GeminiTelemetryEvent
import com.android.studio.ml.GeminiTelemetryEvent.AgentEvent
import com.android.studio.ml.GeminiTelemetryEvent.EventEnvelope
import com.android.studio.ml.GeminiTelemetryEvent.GuidedModeEvent
import com.android.studio.ml.GeminiTelemetryEvent.PermissionApprovalEvent
import com.android.studio.ml.GeminiTelemetryEvent.RequestEvent
import com.android.studio.ml.GeminiTelemetryEvent.ResponseChunk
import com.android.studio.ml.GeminiTelemetryEvent.ResponseEvent
import com.android.studio.ml.GeminiTelemetryEvent.ServerEvent
import com.android.studio.ml.GeminiTelemetryEvent.ToolExecutionSpan
import com.android.studio.ml.GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus
import com.android.studio.ml.GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus
import com.android.studio.ml.GeminiTelemetryEvent.UiEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.ModelRegistry
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ModelInteractionFinished
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ModelRequestFailed
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ModelRequestStarted
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ModelResponseReceived
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PlanModeProceedClicked
import com.google.studiobot.agentsdk.conversations.ConversationEvent.ToolCallFinished
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManagerListener
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

/**
 * Registered as a conversation manager listener and disposable. All reporting state lives in the
 * per-conversation inner listeners, which this class creates and tracks.
 */
class AgentTelemetryReporter : ConversationManagerListener, Disposable {

  /**
   * Maps each conversation id to the listener attached to it. This prevents a second attachment
   * for the same conversation and lets the deletion handler detach the same instance.
   */
  private val listeners = ConcurrentHashMap<String, ConversationListener>()

  /**
   * Created and loaded conversations share one registration path, and the id check there makes a
   * repeated call for the same id a no-op.
   */
  override fun onConversationCreated(conversation: Conversation) {
    registerConversationListener(conversation)
  }

  override fun onConversationLoaded(conversation: Conversation) {
    registerConversationListener(conversation)
  }

  private fun registerConversationListener(conversation: Conversation) {
    // The flag is read on every registration, so a change only affects conversations created or
    // loaded afterwards. Listeners already attached keep reporting until their conversation is
    // deleted.
    val isAgentV2TelemetryEnabled = StudioBotFlags.getInstance().isAgentV2TelemetryEnabled()
    if (isAgentV2TelemetryEnabled && !listeners.containsKey(conversation.id)) {
      val listener = TelemetryConversationListener(conversation)
      listeners[conversation.id] = listener
      conversation.addListener(listener)
    }
  }

  /**
   * Removes the entry and detaches the listener. If no listener was ever registered, for example
   * because the flag was off, nothing happens.
   */
  override fun onConversationDeleted(conversation: Conversation) {
    listeners.remove(conversation.id)?.let { conversation.removeListener(it) }
  }

  /**
   * Only empties the map. It does not call removeListener on any conversation.
   */
  override fun dispose() {
    listeners.clear()
  }

  /**
   * Context size is the number of messages and system prompt size is its character length. The
   * estimated token value is the character total returned by calculateRequestSize.
   */
  private fun onModelRequestStarted(event: ModelRequestStarted, eventEnvelope: EventEnvelope) {
    val systemPromptSize = event.request.systemPrompt.length
    val contextSize = event.request.messages.size
    val estimatedContextTokens = calculateRequestSize(event.request)
    val requestEvent = RequestEvent(contextSize, systemPromptSize, estimatedContextTokens)
    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(
        ServerEvent(envelope = eventEnvelope, requestEvent = requestEvent)
      )
  }

  /**
   * Adds up String.length, which counts UTF-16 chars, of everything sent to the model: system
   * prompt, tool names, descriptions and schemas, each message's text, and role-specific extras.
   * For example, a 100-char prompt, one tool with a 4-char name, 20-char description and 50-char
   * Json schema, plus one 10-char user message give 184. An empty request with an empty prompt
   * gives 0.
   */
  private fun calculateRequestSize(request: ModelRequest): Long {
    var totalBytes = 0L

    // 1. System Prompt
    totalBytes += request.systemPrompt.length

    // 2. System/Available Tools
    request.tools.forEach { tool ->
      // Name and Description
      totalBytes += tool.name.length
      totalBytes += tool.description.length

      // Input Schema (Parameters)
      when (val schema = tool.inputSchema) {
        is InputSchema.Parameters -> {
          // Parameter-style schemas contribute only each parameter's name and description.
          schema.parameters.forEach { param ->
            totalBytes += param.name.length
            totalBytes += param.description.length
          }
        }
        is InputSchema.Json -> {
          totalBytes += schema.schema.length
        }
      }
    }

    // 3. Conversation Messages
    request.messages.forEach { message ->
      // Text content (full history)
      totalBytes += message.text.length

      // Role-specific additions for Models
      if (message is ModelChatMessage) {
        // Missing thoughts or a missing signature add 0.
        totalBytes += message.thoughts?.length ?: 0
        totalBytes += message.thoughtSignature?.length ?: 0

        // Function calls made by the assistant
        message.toolCalls.forEach { call ->
          totalBytes += call.id.length
          totalBytes += call.name.length
          totalBytes += call.args.length
        }
      } else if (message is ToolResultChatMessage) {
        // Tool outputs returned to the system
        message.toolResponses.forEach { output ->
          totalBytes += output.name.length
          totalBytes += output.toolCallId.length
          totalBytes += output.response.length
        }
      }
    }

    return totalBytes
  }

  /**
   * The tracker is null when no request start was seen for this trajectory or it was already
   * removed. In that case timing, status fields and the chunk list fall back to null and empty.
   */
  private fun onModelInteractionFinished(
    event: ModelInteractionFinished,
    eventEnvelope: EventEnvelope,
    activeRequestTracker: ActiveRequestTracker?,
  ) {
    val usage = event.modelResponseStep.usage
    // When the response step has no usage, all three token counts are null rather than zero.
    val inputTokens = usage?.let { it.promptTokens.toInt() }
    val outputTokens = usage?.let { it.responseTokens.toInt() }
    val cachedTokens = usage?.let { it.cachedTokens.toInt() }

    val responseEvent =
      ResponseEvent(
        inputTokenCount = inputTokens,
        outputTokenCount = outputTokens,
        cacheReadTokenCount = cachedTokens,
        timeToFirstChunkMs = activeRequestTracker?.ttfcMs,
        latencyMs = activeRequestTracker?.latencyMs,
        finishReason = event.modelResponseStep.finishReason,
        modelApiStatus = activeRequestTracker?.modelApiStatus,
        responseChunks = activeRequestTracker?.responseChunks ?: listOf(),
      )
    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(
        ServerEvent(
          envelope = eventEnvelope,
          responseEvent = responseEvent,
        )
      )
  }

  /**
   * Reports one span per finished tool call. Step statuses other than DONE, INTERRUPTED and
   * INVALID become UNKNOWN_STATUS.
   */
  private fun onToolCallFinished(event: ToolCallFinished, eventEnvelope: EventEnvelope) {
    val executionStatus =
      when (event.step.status) {
        StepStatus.DONE -> ExecutionStatus.SUCCESS
        StepStatus.INTERRUPTED -> ExecutionStatus.INTERRUPTED
        StepStatus.INVALID -> ExecutionStatus.INTERNAL_ERROR
        else -> ExecutionStatus.UNKNOWN_STATUS
      }
    // The event timestamp marks the end of the call, so the start is found by subtracting the
    // duration. For example, an end at 10,000 ms with durationMs 1,500 gives a start of 8,500.
    // With blockedDurationMs 400, activeMs is 1,100 and totalMs is 1,500.
    val startTimestampMs = event.timestamp.toEpochMilliseconds() - event.durationMs
    val toolExecutionSpan =
      ToolExecutionSpan(
        toolName = event.step.toolName,
        toolCallId = event.step.id,
        startTimestampMs = startTimestampMs,
        activeMs = event.durationMs - event.blockedDurationMs,
        totalMs = event.durationMs,
        executionStatus = executionStatus,
        responseStatus = event.step.response.executionStatus.toResponseStatus(),
        toolSpecificMetadata = ToolSpecificMetadataExtractors.extractMetadata(event.step, event.executionData),
      )
    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(AgentEvent(eventEnvelope, toolExecutionSpan))
  }

  /**
   * The when expression has no else branch, so it must name every ToolExecutionStatus value.
   * Adding a new status therefore stops compilation until it is mapped here.
   */
  private fun ToolExecutionStatus.toResponseStatus(): ResponseStatus =
    when (this) {
      ToolExecutionStatus.OK -> ResponseStatus.OK
      ToolExecutionStatus.ERROR_OCCURRED -> ResponseStatus.ERROR_OCCURRED
      ToolExecutionStatus.ERR_FILE_NOT_FOUND -> ResponseStatus.ERR_FILE_NOT_FOUND
      ToolExecutionStatus.ERR_FILE_INACCESSIBLE -> ResponseStatus.ERR_FILE_INACCESSIBLE
      ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT -> ResponseStatus.ERR_FILE_NOT_IN_PROJECT
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
        ResponseStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
      ToolExecutionStatus.ERR_IO_EXCEPTION -> ResponseStatus.ERR_IO_EXCEPTION
      ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
        ResponseStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
      ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
        ResponseStatus.OK // reported as OK

      ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL -> ResponseStatus.ERR_USER_REJECTED_PROPOSAL
      ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY -> ResponseStatus.BUILD_FINISHED_SUCCESSFULLY
      ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS -> ResponseStatus.BUILD_FINISHED_WITH_ERRORS
      ToolExecutionStatus.BUILD_FAILED -> ResponseStatus.BUILD_FAILED
      ToolExecutionStatus.BUILD_INTERRUPTED -> ResponseStatus.BUILD_INTERRUPTED
      ToolExecutionStatus.GRADLE_ERR_NO_MODULES -> ResponseStatus.GRADLE_ERR_NO_MODULES
      ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID -> ResponseStatus.GRADLE_ERR_NOT_ANDROID
      ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND -> ResponseStatus.GRADLE_ERR_MODULE_NOT_FOUND
      ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND -> ResponseStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
      ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND -> ResponseStatus.GRADLE_ERR_VARIANT_NOT_FOUND
      ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT -> ResponseStatus.GRADLE_ERR_WRONG_ARTIFACT
      ToolExecutionStatus.GRADLE_ERR_MISSING_DATA -> ResponseStatus.GRADLE_ERR_MISSING_DATA
      ToolExecutionStatus.BUILD_TASK_NOT_FOUND -> ResponseStatus.BUILD_TASK_NOT_FOUND
      // The undefined tool status is the only value that maps to the unknown response status.
      ToolExecutionStatus.UNDEFINED_STATUS -> ResponseStatus.UNKNOWN_RESPONSE_STATUS
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
        ResponseStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
      ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT -> ResponseStatus.ERR_FILE_CRITIC_TIMED_OUT
      ToolExecutionStatus.ERR_FILE_IS_DIRECTORY -> ResponseStatus.ERR_FILE_IS_DIRECTORY
      ToolExecutionStatus.ERR_INVALID_LINE_RANGE -> ResponseStatus.ERR_INVALID_LINE_RANGE
      ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
        ResponseStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
      ToolExecutionStatus.MALFORMATTED_TOOL_CALL -> ResponseStatus.MALFORMATTED_TOOL_CALL
      ToolExecutionStatus.INVALID_ARGUMENTS -> ResponseStatus.ERR_INVALID_ARGUMENTS
      ToolExecutionStatus.INVALID_URL -> ResponseStatus.ERR_INVALID_URL
      ToolExecutionStatus.SUB_AGENT_RESULT -> ResponseStatus.SUB_AGENT_RESULT
      ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE ->
        ResponseStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE
      ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED -> ResponseStatus.TOOL_EXECUTION_INTERRUPTED
    }

  /**
   * Declared as an inner class so it can reach the outer class's private handlers through
   * this@AgentTelemetryReporter. The conversation is kept so that every envelope reads the current
   * metadata and state.
   */
  private inner class TelemetryConversationListener(private val conversation: Conversation) :
    ConversationListener {
    /**
     * Child trajectory id to parent trajectory id. An entry is added only when a query starts with
     * a parent and is removed when that query finishes. While present, it fills parentTrajectoryId
     * in envelopes.
     */
    private val trajectoryToParent = ConcurrentHashMap<String, String>()
    /**
     * Holds one tracker per trajectory while a user query runs. Every envelope built for that
     * trajectory in that window carries the tracker's userQueryId.
     */
    private val activeUserQueries = ConcurrentHashMap<String, ActiveUserQueryTracker>()
    /**
     * Holds at most one request tracker per trajectory. A second request start on the same
     * trajectory replaces the first tracker, and any chunks already recorded on it are not
     * reported.
     */
    private val activeRequests = ConcurrentHashMap<String, ActiveRequestTracker>()

    /**
     * The tracker and parent link are stored before any envelope is built, so the start event's
     * own envelope already carries the userQueryId and the parent trajectory.
     */
    override fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {
      val queryTracker = ActiveUserQueryTracker(event.timestamp)
      activeUserQueries[event.trajectoryId] = queryTracker
      event.parentTrajectoryId?.let { trajectoryToParent[event.trajectoryId] = it }
      MetricsReporter.getInstance()
        .logGeminiTelemetryEvent(
          UiEvent(
            envelope = createEventEnvelope(event),
            userQueryStarted =
              GeminiTelemetryEvent.UserQueryStarted(
                fromSlashCommand = event.fromSlashCommand,
                userQueryType = GeminiTelemetryEvent.UserQueryStarted.UserQueryType.DEFAULT,
                userQueryId = queryTracker.userQueryId,
              ),
          )
        )
      // A separate guided-mode record is logged only when at least one comment was sent with the
      // query. It gets its own freshly built envelope.
      if (event.commentCount > 0) {
        MetricsReporter.getInstance()
          .logGeminiTelemetryEvent(
            UiEvent(
              envelope = createEventEnvelope(event),
              guidedModeEvent =
                GuidedModeEvent(
                  PlanningModeEvent.CommentsSent(commentsCount = event.commentCount)
                ),
            )
          )
      }
    }

    override fun onPlanModeProceedClicked(event: PlanModeProceedClicked) {
      MetricsReporter.getInstance()
        .logGeminiTelemetryEvent(
          UiEvent(
            envelope = createEventEnvelope(event),
            guidedModeEvent = GuidedModeEvent(PlanningModeEvent.PlanApproved(event.conversationId)),
          )
        )
    }

    /**
     * The envelope is built before the tracker is removed, so this finish record still carries the
     * userQueryId. Latency and query id are null when no matching start was seen.
     */
    override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
      val eventEnvelope = createEventEnvelope(event)
      val queryTracker = activeUserQueries.remove(event.trajectoryId)
      val latencyMs = queryTracker?.calculateLatencyMs(event.timestamp)
      MetricsReporter.getInstance()
        .logGeminiTelemetryEvent(
          UiEvent(
            envelope = eventEnvelope,
            userQueryFinished =
              GeminiTelemetryEvent.UserQueryFinished(
                fromSlashCommand = event.fromSlashCommand,
                exceptionClassName = event.error?.javaClass?.name,
                latencyMs = latencyMs,
                userQueryId = queryTracker?.userQueryId,
              ),
          )
        )
      // The parent link is removed last for the same reason, so that the envelope above could
      // still read it.
      trajectoryToParent.remove(event.trajectoryId)
    }

    override fun onToolCallFinished(event: ToolCallFinished) {
      this@AgentTelemetryReporter.onToolCallFinished(event, createEventEnvelope(event))
    }

    /**
     * The tracker is stored before the request is reported, recording the start time in epoch
     * milliseconds for later latency and first-chunk timing.
     */
    override fun onModelRequestStarted(event: ModelRequestStarted) {
      activeRequests[event.trajectoryId] = ActiveRequestTracker(event.timestamp.toEpochMilliseconds())
      this@AgentTelemetryReporter.onModelRequestStarted(event, createEventEnvelope(event))
    }

    /**
     * Chunks are recorded only while a tracker exists for the trajectory. hasSignature is false
     * for both a null and an empty signature.
     */
    override fun onModelResponseReceived(event: ModelResponseReceived) {
      activeRequests[event.trajectoryId]?.recordChunkReceived(
        ResponseChunk(
          timestampMs = event.timestamp.toEpochMilliseconds(),
          textLengthChars = event.response.text?.length,
          thoughtLengthChars = event.response.thinking?.length,
          hasSignature = !event.response.thoughtSignature.isNullOrEmpty(),
        )
      )
    }

    /**
     * The failure is only recorded on the tracker here. It reaches telemetry through
     * modelApiStatus when the interaction finishes.
     */
    override fun onModelRequestFailed(event: ModelRequestFailed) {
      activeRequests[event.trajectoryId]?.recordFailure(event.exception)
    }

    /**
     * The tracker is removed before reporting, so each request's chunks and timings are reported
     * at most once.
     */
    override fun onModelInteractionFinished(event: ModelInteractionFinished) {
      val tracker = activeRequests.remove(event.trajectoryId)
      this@AgentTelemetryReporter.onModelInteractionFinished(
        event,
        createEventEnvelope(event),
        tracker,
      )
    }

    /**
     * Each field is mapped one-to-one from the conversation enum to the telemetry enum. A null
     * field stays null, so partial decisions are still logged.
     */
    override fun onPermissionEvaluated(event: PermissionEvaluated) {
      val eventEnvelope = createEventEnvelope(event)
      val permissionMode =
        event.permissionMode?.let {
          when (it) {
            PermissionEvaluated.PermissionMode.STRICT ->
              PermissionApprovalEvent.PermissionMode.STRICT
            PermissionEvaluated.PermissionMode.SUPERVISED ->
              PermissionApprovalEvent.PermissionMode.SUPERVISED
            PermissionEvaluated.PermissionMode.YOLO -> PermissionApprovalEvent.PermissionMode.YOLO
          }
        }
      val decisionSource =
        event.decisionSource?.let {
          when (it) {
            PermissionEvaluated.DecisionSource.FAST_TRACK ->
              PermissionApprovalEvent.DecisionSource.FAST_TRACK
            PermissionEvaluated.DecisionSource.SESSION_CACHE ->
              PermissionApprovalEvent.DecisionSource.SESSION_CACHE
            PermissionEvaluated.DecisionSource.LLM_AUDITOR ->
              PermissionApprovalEvent.DecisionSource.LLM_AUDITOR
            PermissionEvaluated.DecisionSource.USER_MANUAL ->
              PermissionApprovalEvent.DecisionSource.USER_MANUAL
          }
        }
      val auditorDecision =
        event.auditorDecision?.let {
          when (it) {
            PermissionEvaluated.AuditorDecision.SAFE ->
              PermissionApprovalEvent.AuditorDecision.SAFE
            PermissionEvaluated.AuditorDecision.REVIEW ->
              PermissionApprovalEvent.AuditorDecision.REVIEW
          }
        }
      val decisionOutcome =
        event.decisionOutcome?.let {
          when (it) {
            PermissionEvaluated.DecisionOutcome.APPROVED ->
              PermissionApprovalEvent.PermissionDecisionOutcome.APPROVED
            PermissionEvaluated.DecisionOutcome.DENIED ->
              PermissionApprovalEvent.PermissionDecisionOutcome.DENIED
          }
        }
      val permissionType =
        event.permissionType?.let {
          when (it) {
            PermissionEvaluated.PermissionType.EXECUTE ->
              PermissionApprovalEvent.PermissionType.EXECUTE
            PermissionEvaluated.PermissionType.FILE -> PermissionApprovalEvent.PermissionType.FILE
            PermissionEvaluated.PermissionType.URL -> PermissionApprovalEvent.PermissionType.URL
            PermissionEvaluated.PermissionType.MCP -> PermissionApprovalEvent.PermissionType.MCP
            PermissionEvaluated.PermissionType.OTHER -> PermissionApprovalEvent.PermissionType.OTHER
          }
        }
      MetricsReporter.getInstance()
        .logGeminiTelemetryEvent(
          PermissionApprovalEvent(
            envelope = eventEnvelope,
            permissionMode = permissionMode,
            decisionSource = decisionSource,
            auditorDecision = auditorDecision,
            decisionOutcome = decisionOutcome,
            permissionType = permissionType,
          )
        )
    }

    /**
     * Built-in agents take the provider class and model from the conversation metadata: a Custom
     * id gives its own id, Default gives "default", and a missing id gives null. Other agents take
     * the model from the ACP session's current model option and report no provider. A model record
     * is looked up in ModelRegistry only when an id was found. The conversation id serves as the
     * root trajectory id.
     */
    private fun createEventEnvelope(event: ConversationEvent): EventEnvelope {
      val agentDescriptor: AgentDescriptor = conversation.metadata.value.agentDescriptor
      val acpSessionState = conversation.state.value.acpSessionState
      val isBuiltInAgent = agentDescriptor.isBuiltIn
      val modelProviderId: String? =
        if (isBuiltInAgent) conversation.metadata.value.modelId?.providerClass else null

      val modelId =
        if (isBuiltInAgent) {
          when (val selectedModelId = conversation.metadata.value.modelId) {
            is ModelId.Custom -> selectedModelId.id
            is ModelId.Default -> "default"
            null -> null
          }
        } else {
          acpSessionState?.modelOption?.currentValue
        }
      return EventEnvelope(
        trajectoryId = event.trajectoryId,
        rootTrajectoryId = event.conversationId,
        parentTrajectoryId = trajectoryToParent[event.trajectoryId],
        true,
        modelProviderId = modelProviderId,
        userQueryId = activeUserQueries[event.trajectoryId]?.userQueryId,
        agentInfo = AgentTelemetryUtils.createAgentInfo(agentDescriptor, acpSessionState),
        model = modelId?.let { ModelRegistry.bestMatchingModel(it) },
      )
    }
  }
}
