/*
 * Defines the immutable telemetry records for AI assistant activity as one sealed hierarchy with
 * four implementations: server calls, UI actions, permission decisions and agent tool runs. Every
 * event carries an EventEnvelope that ties it to a trajectory, request and model, plus typed
 * payloads. Most payload fields are nullable with a null default, so a producer can build an event
 * from whatever it has measured and leave the rest unset. Every enum here puts an unspecified or
 * unknown constant first, at ordinal 0.
 */
package com.android.studio.ml

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.metrics.KnownModel
import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadata
import com.google.studiobot.datamodel.models.FinishReason

/**
 * Because the interface is sealed, a `when` over it can be exhaustive over ServerEvent, UiEvent,
 * PermissionApprovalEvent and AgentEvent without an else branch.
 */
sealed interface GeminiTelemetryEvent {
  /**
   * Each implementation must supply the envelope. That makes correlation fields readable without
   * checking the concrete event type.
   */
  public val envelope: EventEnvelope

  /**
   * Only trajectoryId is required. Every other field defaults to null, so `EventEnvelope("t1")` is
   * valid. Being a data class, two envelopes with the same values are equal.
   */
  @StabilityInferred(parameters = 1)
  public data class EventEnvelope(
    val trajectoryId: String,
    val rootTrajectoryId: String? = null,
    val parentTrajectoryId: String? = null,
    val isChatThread: Boolean? = null,
    val requestId: String? = null,
    val serverTraceId: String? = null,
    val modelProviderId: String? = null,
    val userQueryId: String? = null,
    val agentInfo: AgentInfo? = null,
    val model: KnownModel? = null,
  )

  @StabilityInferred(parameters = 1)
  public data class AgentInfo(
    val agentType: AgentType,
    val agentVersion: String? = null,
    val acpProtocolVersion: Int? = null,
  ) {
    public enum class AgentType {
      AGENT_TYPE_UNSPECIFIED,
      BUILT_IN,
      CLAUDE_CODE,
      CODEX,
      ANTIGRAVITY,
      OPENCODE,
      COPILOT,
      JETSKI,
      OTHER,
    }
  }

  /**
   * Both payloads are optional, and nothing here requires either one to be set. A request and its
   * response may therefore arrive as separate events or together.
   */
  @StabilityInferred(parameters = 0)
  public data class ServerEvent(
    override val envelope: EventEnvelope,
    val requestEvent: RequestEvent? = null,
    val responseEvent: ResponseEvent? = null,
  ) : GeminiTelemetryEvent

  /**
   * Sizes are in different units: systemInstructionLengthChars counts characters, while
   * requestSizeBytes counts bytes in a Long.
   */
  @StabilityInferred(parameters = 1)
  public data class RequestEvent(
    val historyMessageCount: Int? = null,
    val systemInstructionLengthChars: Int? = null,
    val requestSizeBytes: Long? = null,
  )

  /**
   * responseChunks defaults to an empty list rather than null, so consumers can iterate it
   * directly. All token counts and latencies stay null when unknown.
   */
  @StabilityInferred(parameters = 0)
  public data class ResponseEvent(
    val inputTokenCount: Int? = null,
    val outputTokenCount: Int? = null,
    val cacheReadTokenCount: Int? = null,
    val timeToFirstChunkMs: Long? = null,
    val latencyMs: Long? = null,
    val finishReason: FinishReason? = null,
    val modelApiStatus: Status? = null,
    val responseChunks: List<ResponseChunk> = emptyList(),
  )

  /**
   * timestampMs and hasSignature have no default and must be given for every chunk. Text and
   * thought lengths are counted in characters and are optional.
   */
  @StabilityInferred(parameters = 1)
  public data class ResponseChunk(
    val timestampMs: Long,
    val textLengthChars: Int? = null,
    val thoughtLengthChars: Int? = null,
    val hasSignature: Boolean,
  )

  /**
   * Six optional payloads share one envelope. The class does not stop several, or none, from being
   * set at once.
   */
  @StabilityInferred(parameters = 0)
  public data class UiEvent(
    override val envelope: EventEnvelope,
    val changesDrawerEvent: ChangesDrawerEvent? = null,
    val guidedModeEvent: GuidedModeEvent? = null,
    val userQueryStarted: UserQueryStarted? = null,
    val userQueryFinished: UserQueryFinished? = null,
    val modelPickerEvent: ModelPickerEvent? = null,
    val thinkingLevelPickerEvent: ThinkingLevelPickerEvent? = null,
  ) : GeminiTelemetryEvent {

    public enum class ModelProfileType {
      MODEL_PROFILE_TYPE_UNKNOWN,
      MODEL_PROFILE_TYPE_DIRECT,
      MODEL_PROFILE_TYPE_ACP_AGENT,
    }

    /**
     * Unlike most payloads here, every field is required, so a picker event cannot be built
     * without the model, provider and profile type.
     */
    @StabilityInferred(parameters = 1)
    public data class ModelPickerEvent(
      val selectedModel: KnownModel,
      val selectedModelProviderId: String,
      val modelProfileType: ModelProfileType,
    )

    /**
     * isDefault is required, but selectedThinkingLevelId may be null.
     */
    @StabilityInferred(parameters = 1)
    public data class ThinkingLevelPickerEvent(
      val selectedThinkingLevelId: String? = null,
      val isDefault: Boolean,
      val selectedModel: KnownModel,
      val selectedModelProviderId: String,
      val modelProfileType: ModelProfileType,
    )
  }

  /**
   * Wraps a payload type from ChatBotEvent so it can travel inside a UiEvent.
   */
  @StabilityInferred(parameters = 0)
  public data class GuidedModeEvent(val planningModeEvent: ChatBotEvent.PlanningModeEvent? = null)

  @StabilityInferred(parameters = 0)
  public data class ChangesDrawerEvent(val changeResolved: ChatBotEvent.ChangesDrawerEvent.ChangeResolved? = null)

  /**
   * userQueryId also appears in EventEnvelope. This class does not check that the two match.
   */
  @StabilityInferred(parameters = 1)
  public data class UserQueryStarted(
    val fromSlashCommand: Boolean? = null,
    val userQueryType: UserQueryType? = null,
    val userQueryId: String? = null,
  ) {
    public enum class UserQueryType {
      USER_QUERY_TYPE_UNSPECIFIED,
      DEFAULT,
      STEER,
      QUEUED,
      SUB_AGENT,
      AUTO_RETRY,
    }
  }

  /**
   * exceptionClassName holds a class name as a String rather than the exception itself.
   */
  @StabilityInferred(parameters = 1)
  public data class UserQueryFinished(
    val fromSlashCommand: Boolean? = null,
    val exceptionClassName: String? = null,
    val latencyMs: Long? = null,
    val userQueryId: String? = null,
  )

  /**
   * Each decision facet is a separate nullable enum. auditorDecision can be left null when no
   * auditor took part.
   */
  @StabilityInferred(parameters = 1)
  public data class PermissionApprovalEvent(
    override val envelope: EventEnvelope,
    val permissionMode: PermissionMode? = null,
    val decisionSource: DecisionSource? = null,
    val auditorDecision: AuditorDecision? = null,
    val decisionOutcome: PermissionDecisionOutcome? = null,
    val permissionType: PermissionType? = null,
  ) : GeminiTelemetryEvent {
    public enum class PermissionMode {
      PERMISSION_MODE_UNSPECIFIED,
      STRICT,
      SUPERVISED,
      YOLO,
    }

    public enum class DecisionSource {
      DECISION_SOURCE_UNSPECIFIED,
      FAST_TRACK,
      SESSION_CACHE,
      LLM_AUDITOR,
      USER_MANUAL,
    }

    public enum class AuditorDecision {
      AUDITOR_DECISION_UNSPECIFIED,
      SAFE,
      REVIEW,
    }

    public enum class PermissionDecisionOutcome {
      PERMISSION_DECISION_OUTCOME_UNSPECIFIED,
      APPROVED,
      DENIED,
    }

    public enum class PermissionType {
      PERMISSION_TYPE_UNSPECIFIED,
      EXECUTE,
      FILE,
      URL,
      MCP,
      OTHER,
    }
  }

  /**
   * The one event whose payload is mandatory: every AgentEvent must carry a ToolExecutionSpan.
   */
  @StabilityInferred(parameters = 0)
  public data class AgentEvent(
    override val envelope: EventEnvelope,
    val toolExecutionSpan: ToolExecutionSpan,
  ) : GeminiTelemetryEvent

  /**
   * activeMs and totalMs are stored separately, and nothing here derives one from the other.
   * executionStatus and responseStatus record two independent outcomes of the same call.
   */
  @StabilityInferred(parameters = 0)
  public data class ToolExecutionSpan(
    val toolName: String? = null,
    val toolCallId: String? = null,
    val startTimestampMs: Long? = null,
    val activeMs: Long? = null,
    val totalMs: Long? = null,
    val executionStatus: ExecutionStatus? = null,
    val responseStatus: ResponseStatus? = null,
    val toolSpecificMetadata: ToolSpecificMetadata? = null,
  ) {
    public enum class ExecutionStatus {
      UNKNOWN_STATUS,
      SUCCESS,
      INTERRUPTED,
      INTERNAL_ERROR,
    }

    public enum class ResponseStatus {
      UNKNOWN_RESPONSE_STATUS,
      OK,
      ERROR_OCCURRED,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_IO_EXCEPTION,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      ERR_USER_REJECTED_PROPOSAL,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_FAILED,
      BUILD_INTERRUPTED,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
      GRADLE_ERR_MISSING_DATA,
      BUILD_TASK_NOT_FOUND,
      SUB_AGENT_RESULT,
      SUB_AGENT_ENDED_WITHOUT_RESPONSE,
      ERR_INVALID_ARGUMENTS,
      ERR_INVALID_URL,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_FILE_IS_DIRECTORY,
      ERR_INVALID_LINE_RANGE,
      ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
      MALFORMATTED_TOOL_CALL,
      TOOL_EXECUTION_INTERRUPTED,
    }
  }
}
