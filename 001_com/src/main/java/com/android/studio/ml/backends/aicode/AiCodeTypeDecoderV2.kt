/*
 * Turns one AiCode GenerateContentResponse into a list of backend-neutral ModelResponse deltas.
 * decode reads only the first candidate and maps its finish reason through mapFinishReason. It
 * then builds one ModelResponse per content part through modelResponse, using toModelResponse for
 * function calls and toModelUsageStats for token counts. Model name, usage and finish reason are
 * worked out once per response and reused for its parts. Parts of unsupported or unexpected kinds
 * are logged and dropped.
 */
package com.android.studio.ml.backends.aicode

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.prompting.FunctionCallingProtobufAdapter
import com.google.gca.aicode.FunctionCall
import com.google.gca.aicode.GenerateContentResponse
import com.google.gca.aicode.Part.DataCase
import com.google.gca.aicode.contentOrNull
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import com.intellij.openapi.diagnostic.thisLogger

import java.util.UUID

import com.google.gca.aicode.FinishReason as AiCodeFinishReason

/**
 * Stamped as backendName on every ModelResponse that modelResponse builds.
 */
private const val BACKEND_NAME = "com.android.studio.ml.backends.aicode.AiCode"

@StabilityInferred(parameters = 1)
object AiCodeTypeDecoderV2 {
  /**
   * Null, unspecified and unrecognized values all become UNSPECIFIED, so the result is never null;
   * every other value maps to the constant of the same name.
   */
  fun mapFinishReason(reason: AiCodeFinishReason?): FinishReason {
    return when (reason) {
      null,
      AiCodeFinishReason.FINISH_REASON_UNSPECIFIED,
      AiCodeFinishReason.UNRECOGNIZED -> FinishReason.UNSPECIFIED
      AiCodeFinishReason.STOP -> FinishReason.STOP
      AiCodeFinishReason.MAX_TOKENS -> FinishReason.MAX_TOKENS
      AiCodeFinishReason.SAFETY -> FinishReason.SAFETY
      AiCodeFinishReason.RECITATION -> FinishReason.RECITATION
      AiCodeFinishReason.OTHER -> FinishReason.OTHER
      AiCodeFinishReason.BLOCKLIST -> FinishReason.BLOCKLIST
      AiCodeFinishReason.PROHIBITED_CONTENT -> FinishReason.PROHIBITED_CONTENT
      AiCodeFinishReason.SPII -> FinishReason.SPII
      AiCodeFinishReason.MALFORMED_FUNCTION_CALL ->
        FinishReason.MALFORMED_FUNCTION_CALL
      AiCodeFinishReason.IMAGE_SAFETY -> FinishReason.IMAGE_SAFETY
      AiCodeFinishReason.IMAGE_PROHIBITED_CONTENT ->
        FinishReason.IMAGE_PROHIBITED_CONTENT
      AiCodeFinishReason.IMAGE_RECITATION ->
        FinishReason.IMAGE_RECITATION
      AiCodeFinishReason.IMAGE_OTHER -> FinishReason.IMAGE_OTHER
      AiCodeFinishReason.UNEXPECTED_TOOL_CALL ->
        FinishReason.UNEXPECTED_TOOL_CALL
      AiCodeFinishReason.NO_IMAGE -> FinishReason.NO_IMAGE
    }
  }

  /**
   * Returns an empty list when there is no candidate or the first candidate has no content.
   * Example: parts [thought text, text, function call] give three responses, and only the third
   * carries usage and the real finish reason; the first two get UNSPECIFIED from modelResponse.
   */
  fun decode(response: GenerateContentResponse): List<ModelResponse> {
    // Only the first candidate is decoded, so extra candidates are logged and otherwise ignored.
    if (response.candidatesCount > 1) {
      thisLogger().warn("Unexpected multiple candidates in GenerateContentResponse id=${response.responseId}")
    }

    // A version of "models/abc" becomes "abc"; a null version stays null.
    val model = response.modelVersion?.removePrefix("models/")

    // Usage is read only when the metadata is present, so a missing block yields null rather than
    // a set of default counts.
    val usage = if (response.hasUsageMetadata()) response.usageMetadata.toModelUsageStats() else null

    val candidateProto = response.candidatesList.firstOrNull() ?: return emptyList()

    val finishReason = mapFinishReason(candidateProto.finishReason)
    // AicodeOutput is never decoded; its presence is only logged.
    if (candidateProto.hasAicodeOutput()) {
      thisLogger().warn("Unexpected AicodeOutput GenerateContentResponse id=${response.responseId}")
    }
    val content = candidateProto.contentOrNull ?: return emptyList()

    // mapIndexedNotNull drops parts that map to null, so the result can be shorter than partsList,
    // while index still counts the dropped parts.
    return content.partsList.mapIndexedNotNull { index, part ->
      // Usage and finish reason are attached only to the last part.
      val usage = if (index == content.partsCount - 1) usage else null
      val finishReason = if (index == content.partsCount - 1) finishReason else null
      // The signature is attached whatever the part kind, including function calls.
      val thoughtSignature = ThoughtSignature.fromProto(part.thoughtSignature)
      when (part.dataCase) {
        DataCase.TEXT -> {
          // The thought flag routes the same text into the thinking field instead of the text
          // field.
          if (part.thought) {
            modelResponse(
              deltaThinking = part.text,
              deltaSignature = thoughtSignature,
              modelName = model,
              usage = usage,
              finishReason = finishReason,
            )
          } else {
            modelResponse(
              deltaText = part.text,
              deltaSignature = thoughtSignature,
              modelName = model,
              usage = usage,
              finishReason = finishReason,
            )
          }
        }
        DataCase.FUNCTION_CALL -> {
          modelResponse(
            deltaSignature = thoughtSignature,
            deltaToolCall = part.functionCall.toModelResponse(),
            modelName = model,
            usage = usage,
            finishReason = finishReason,
          )
        }
        // These are known kinds this decoder does not support, so they are logged and skipped.
        DataCase.INLINE_DATA,
        DataCase.EXECUTABLE_CODE -> {
          thisLogger().warn("Ignoring unsupported Part in response: ${part} ")
          null
        }
        // These kinds, including an unset oneof, are not expected in a model reply; they are
        // logged and skipped.
        DataCase.FILE_DATA,
        DataCase.FUNCTION_RESPONSE,
        DataCase.CODE_EXECUTION_RESULT,
        DataCase.DATA_NOT_SET -> {
          thisLogger().warn("Unexpected Part in response: ${part} ")
          null
        }
      }
    }
  }

  /**
   * An empty id is replaced with a fresh random UUID, so repeated calls on the same id-less
   * FunctionCall give different ids.
   */
  fun FunctionCall.toModelResponse(): ToolCall {
    return ToolCall(
      id = if (id.isNullOrEmpty()) UUID.randomUUID().toString() else id,
      name = name,
      args = FunctionCallingProtobufAdapter.toArgsString(args),
    )
  }

  /**
   * Any delta left unset stays null; toolCalls is empty without a tool call and has one element
   * with it; a null finishReason becomes UNSPECIFIED.
   */
  fun modelResponse(
      id: String? = null,
      deltaText: String? = null,
      deltaThinking: String? = null,
      deltaSignature: String? = null,
      deltaToolCall: ToolCall? = null,
      modelName: String? = null,
      usage: ModelUsageStats? = null,
      finishReason: FinishReason? = null,
  ): ModelResponse {

    return ModelResponse(
      id = id,
      text = deltaText,
      thinking = deltaThinking,
      thoughtSignature = deltaSignature,
      toolCalls = listOfNotNull(deltaToolCall),
      modelName = modelName,
      usage = usage,
      finishReason = finishReason ?: FinishReason.UNSPECIFIED,
      backendName = BACKEND_NAME,
    )
  }

  /**
   * Copies the counts field by field, with candidatesTokenCount becoming responseTokens.
   */
  fun GenerateContentResponse.UsageMetadata.toModelUsageStats(): ModelUsageStats {
    return ModelUsageStats(
      promptTokens = promptTokenCount,
      responseTokens = candidatesTokenCount,
      thoughtsTokens = thoughtsTokenCount,
      totalTokens = totalTokenCount,
      cachedTokens = cachedContentTokenCount,
    )
  }
}
