/*
 * Models a conversation with a model as serializable messages. A model message carries the tool
 * calls it asked for; each ToolResponse names the call it answers through toolCallId, and the
 * responses go back together in one ToolResultChatMessage. Tools are offered through ToolFunction,
 * whose input schema is either raw JSON or a list of typed parameters. A response's blobs
 * serialize as type and path only, so their files must still exist when the response is read back.
 */
package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import kotlinx.serialization.Serializable

/** One message of a model conversation: the user's, the model's, or the results of tool calls. */
@Serializable
sealed class ChatMessage {
  /**
   * Every kind of message exposes plain text; for tool results that text is derived from the
   * responses.
   */
  abstract val text: String
}

/** The model's turn: its text, its reasoning and the tools it asked for. */
@Serializable
data class ModelChatMessage(
  override val text: String,
  val toolCalls: List<ToolCall> = emptyList(),
  val thoughts: String? = null,
  val thoughtSignature: String? = null,
  val modelName: String? = null,
) : ChatMessage()

/** The answers to the model's tool calls, sent back in the next request. */
@Serializable
data class ToolResultChatMessage(val toolResponses: List<ToolResponse>) : ChatMessage() {
  /**
   * Joins the responses' texts one per line. Responses "ok" and "failed" give "ok\nfailed", and no
   * responses give an empty string.
   */
  override val text: String get() = toolResponses.joinToString("\n") { it.response }
}

/** A tool call the model asked for; [args] is a JSON object. */
@Serializable
data class ToolCall(val id: String, val name: String, val args: String, val isComplete: Boolean = true)

/** The result of one tool call. */
@Serializable
data class ToolResponse(
  val name: String,
  val toolCallId: String,
  val response: String,
  val isError: Boolean = false,
  val blobs: List<@Serializable(BlobSerializer::class) Blob> = emptyList(),
)

/** A tool offered to the model. */
@Serializable
data class ToolFunction(val name: String, val description: String, val inputSchema: InputSchema)

/**
 * Exactly one of these two forms describes a tool's arguments.
 */
@Serializable
sealed class InputSchema {
  /** A JSON schema of the tool's arguments. */
  @Serializable
  data class Json(val schema: String) : InputSchema()

  /** The tool's arguments, one by one. */
  @Serializable
  data class Parameters(val parameters: List<FunctionParameter>) : InputSchema()
}

/** One argument of a tool. */
@Serializable
data class FunctionParameter(
  val name: String,
  val description: String,
  val type: FunctionParameterType = FunctionParameterType.String,
  val required: Boolean = false,
)

/** The type of a tool's argument. */
@Serializable
sealed class FunctionParameterType {
  @Serializable data object String : FunctionParameterType()
  @Serializable data object Integer : FunctionParameterType()
  @Serializable data object Long : FunctionParameterType()
  @Serializable data object Boolean : FunctionParameterType()
  @Serializable data object Number : FunctionParameterType()
  /**
   * Inside this class, String and List name the nested types, so the Kotlin types are written out
   * in full.
   */
  @Serializable data class Object(val fields: Map<kotlin.String, FunctionParameterType>, val requiredFields: kotlin.collections.List<kotlin.String> = emptyList()) : FunctionParameterType()
  @Serializable data class List(val elementType: FunctionParameterType) : FunctionParameterType()
  /**
   * Allows only the listed string values.
   */
  @Serializable data class Enum(val values: kotlin.collections.List<kotlin.String>) : FunctionParameterType()
}
