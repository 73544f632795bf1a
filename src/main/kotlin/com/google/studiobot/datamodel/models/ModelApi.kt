/*
 * Defines how a model is described and asked. ModelApi streams ModelResponse pieces for a request,
 * ModelConfig tells what the model takes and its limits, and ModelQuotaState reports the quota
 * left where a backend counts one. The last streamed piece carries the usage and a FinishReason.
 * Several properties are second names for existing fields and return them unchanged.
 */
package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.MimeType
import kotlinx.coroutines.flow.Flow

/** One model that can be asked for content. */
interface ModelApi {
  /**
   * Gives the model's identity, limits and accepted blob types. inputTokenLimit and
   * outputTokenLimit default to -1 when not given.
   */
  val config: ModelConfig

  /** The user's quota on this model, where its backend counts one. */
  val quotaState: ModelQuotaState? get() = null

  /** Streams the model's answer to [modelRequest] as it comes, in pieces. */
  fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse>
}

/** What a model is and where it comes from. */
data class ModelConfig(
  val id: String,
  val providerClass: String,
  val providerDisplayName: String,
  val modelDisplayName: String = id,
  val supportedBlobTypes: Set<MimeType> = emptySet(),
  val inputTokenLimit: Int = -1,
  val outputTokenLimit: Int = -1,
  val usesEnterpriseFlow: Boolean = false,
  val inputTokenAccounting: Boolean = false,
  val outputTokenAccounting: Boolean = false,
  val privateInputTokenAccounting: Boolean = false,
  val thinkingLevels: List<ThinkingLevel> = emptyList(),
  val description: String? = null,
  val supportedGenerationMethods: List<String> = emptyList(),
) {
  /**
   * These are aliases: they return thinkingLevels and modelDisplayName, and modelDisplayName
   * itself defaults to the id.
   */
  val supportedThinkingLevels: List<ThinkingLevel> get() = thinkingLevels
  val displayName: String get() = modelDisplayName
}

/** How much of its quota the user has left on model [modelId], and what to tell them near and at the end. */
data class ModelQuotaState(
  val modelId: String,
  val remainingFraction: Double,
  val resetTime: java.time.Instant? = null,
  val upgradeState: QuotaUpgradeState? = null,
)

/** The backend's texts for a quota near its end ([warningMessage]) and spent ([errorMessage]), with an upgrade link if it gives one. */
data class QuotaUpgradeState(
  val warningMessage: String,
  val errorMessage: String,
  val actionUrl: String? = null,
  val actionLabel: String? = null,
)

/**
 * One piece of a streamed answer: text and thinking arrive as deltas; tool calls arrive whole. The
 * last piece carries the finish reason and the usage.
 */
data class ModelResponse(
  val id: String? = null,
  val text: String? = null,
  val thinking: String? = null,
  val thoughtSignature: String? = null,
  val toolCalls: List<ToolCall> = emptyList(),
  val modelName: String? = null,
  val usage: ModelUsageStats? = null,
  val finishReason: FinishReason = FinishReason.UNSPECIFIED,
  val backendName: String? = null,
) {
  /**
   * The delta names read the same fields as text, thinking, thoughtSignature and toolCalls, and
   * providerId reads backendName.
   */
  val deltaText: String? get() = text
  val deltaThinking: String? get() = thinking
  val deltaSignature: String? get() = thoughtSignature
  val deltaToolCalls: List<ToolCall> get() = toolCalls
  val providerId: String? get() = backendName
}

/**
 * Every count defaults to 0, so a count the backend leaves out reads as zero.
 */
@kotlinx.serialization.Serializable
data class ModelUsageStats(
  val promptTokens: Long = 0,
  val responseTokens: Long = 0,
  val thoughtsTokens: Long = 0,
  val totalTokens: Long = 0,
  val cachedTokens: Long = 0,
) {
  /**
   * Second names for the counts above; totalTokens has none.
   */
  val inputTokens: Long get() = promptTokens
  val outputTokens: Long get() = responseTokens
  val cacheReadTokens: Long get() = cachedTokens
  val thinkingOutputTokens: Long get() = thoughtsTokens
}

/**
 * Why the stream stopped. UNSPECIFIED is ModelResponse's default, kept by any piece that reports
 * no reason.
 */
enum class FinishReason {
  UNSPECIFIED,
  STOP,
  MAX_TOKENS,
  SAFETY,
  RECITATION,
  LANGUAGE,
  OTHER,
  BLOCKLIST,
  PROHIBITED_CONTENT,
  SPII,
  MALFORMED_FUNCTION_CALL,
  IMAGE_SAFETY,
  IMAGE_PROHIBITED_CONTENT,
  IMAGE_OTHER,
  NO_IMAGE,
  IMAGE_RECITATION,
  UNEXPECTED_TOOL_CALL,
  TOO_MANY_TOOL_CALLS,
  MALFORMED_RESPONSE,
  MISSING_THOUGHT_SIGNATURE,
}
