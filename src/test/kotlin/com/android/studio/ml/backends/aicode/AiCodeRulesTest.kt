/*
 * Tests three aicode rules. normalizeMessages pairs tool results with the model's preceding calls,
 * and decode turns each part of a response into its own piece, with usage and finish reason only
 * on the last. GrpcErrorParser reads a gRPC status together with its details, or maps any other
 * exception to UNKNOWN.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.ModelError
import com.android.studio.ml.Status
import com.google.gca.aicode.FinishReason as AiCodeFinishReason
import com.google.gca.aicode.candidate
import com.google.gca.aicode.content
import com.google.gca.aicode.functionCall
import com.google.gca.aicode.generateContentResponse
import com.google.gca.aicode.part
import com.google.protobuf.Any
import com.google.protobuf.Struct
import com.google.protobuf.Value
import com.google.rpc.ErrorInfo
import com.google.rpc.Help
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import io.grpc.protobuf.StatusProto
import kotlin.test.Test
import kotlin.test.assertEquals

class AiCodeRulesTest {
  @Test
  fun `tool responses line up with the calls by id, then by name, with cancelled ones for the rest`() {
    // Ids 1 and 2 share the name read, so matching by name alone could not tell them apart.
    val calls = listOf(ToolCall("1", "read", "{}"), ToolCall("2", "read", "{}"), ToolCall("3", "grep", "{}"))
    // The results are split over two messages: one matched by id 2, one with a blank id, and one
    // whose name and id match no call.
    val messages = listOf(
      ModelChatMessage("", toolCalls = calls),
      ToolResultChatMessage(listOf(ToolResponse("read", "2", "second"))),
      ToolResultChatMessage(listOf(ToolResponse("read", "", "first"), ToolResponse("other", "9", "extra"))),
      ModelChatMessage("again", toolCalls = listOf(ToolCall("4", "read", "{}"))),
      UserChatMessage("next", emptyList()),
    )
    // Traced: "second" matches id 2; "first" has no id, so it goes by name to the still unanswered
    // read call, id 1; grep (3) gets no result and is filled with the cancellation text, flagged
    // as an error; "other"/9 matches nothing and is absent.
    val normalized = AiCodeTypeEncoderV2.normalizeMessages(messages)
    // Five messages in, four out: the two tool-result messages are merged into one, placed right
    // after the model message.
    assertEquals(4, normalized.size)
    val responses = (normalized[1] as ToolResultChatMessage).toolResponses
    assertEquals(listOf("1" to "first", "2" to "second", "3" to "Tool execution was cancelled or did not produce a response"), responses.map { it.toolCallId to it.response })
    assertEquals(listOf(false, false, true), responses.map { it.isError })
    // A call that no tool result follows is dropped.
    assertEquals(emptyList(), (normalized[2] as ModelChatMessage).toolCalls)
  }

  @Test
  fun `each part of a response becomes a piece, the last one with the usage and finish reason`() {
    val response = generateContentResponse {
      modelVersion = "models/alpha"
      usageMetadata = com.google.gca.aicode.GenerateContentResponse.UsageMetadata.newBuilder().setPromptTokenCount(5).setCandidatesTokenCount(7).build()
      candidates += candidate {
        finishReason = AiCodeFinishReason.STOP
        content = content {
          parts += part { text = "hmm"; thought = true }
          parts += part { text = "Hello" }
          parts += part { functionCall = functionCall { name = "read_file"; args = Struct.newBuilder().putFields("path", Value.newBuilder().setStringValue("a.kt").build()).build() } }
        }
      }
    }
    // Three parts give three pieces, in part order.
    val (thinking, text, call) = AiCodeTypeDecoderV2.decode(response)
    // The thought part becomes thinking only, with no text and no usage.
    assertEquals(Triple("hmm", null, null), Triple(thinking.thinking, thinking.text, thinking.usage))
    // Pieces before the last carry UNSPECIFIED as finish reason, but the model name is already
    // "alpha", from "models/alpha".
    assertEquals(FinishReason.UNSPECIFIED to "alpha", text.finishReason to text.modelName)
    assertEquals("Hello", text.text)
    assertEquals("read_file" to """{"path":"a.kt"}""", call.toolCalls.single().let { it.name to it.args })
    // Only the last piece has STOP and the usage, whose responseTokens of 7 comes from
    // candidatesTokenCount.
    assertEquals(FinishReason.STOP to 7L, call.finishReason to call.usage?.responseTokens)
  }

  @Test
  fun `gRPC errors are parsed with their details, and other errors as unknown`() {
    // ErrorInfo and Help details are packed as Any; the second help link has a description but no
    // URL.
    val status = com.google.rpc.Status.newBuilder()
      .setCode(io.grpc.Status.Code.RESOURCE_EXHAUSTED.value())
      .setMessage("Quota spent")
      .addDetails(Any.pack(ErrorInfo.newBuilder().setReason("QUOTA").setDomain("example.com").putMetadata("model", "alpha").build()))
      .addDetails(Any.pack(Help.newBuilder().addLinks(Help.Link.newBuilder().setDescription("Plans").setUrl("https://example.com/plans")).addLinks(Help.Link.newBuilder().setDescription("none")).build()))
      .build()
    val parsed = GrpcErrorParser.parseGrpcError(StatusProto.toStatusRuntimeException(status), traceId = "t1")
    assertEquals(Status.RESOURCE_EXHAUSTED to "Quota spent", parsed.status to parsed.errorDetailedMessage)
    assertEquals(Triple("QUOTA", "example.com", mapOf("model" to "alpha")), Triple(parsed.errorReason, parsed.errorDomain, parsed.errorMetadata))
    // The link without a URL is dropped, leaving one HelpLink.
    assertEquals(listOf(ModelError.HelpLink("Plans", "https://example.com/plans")), parsed.helpLinks)
    // The formatted text is the message plus "\nTrace ID: " and the trace id passed in.
    assertEquals("Quota spent\nTrace ID: t1", parsed.formatErrorMessage())

    // A non-gRPC exception becomes UNKNOWN and keeps its own message, while a gRPC status
    // exception keeps its code.
    val plain = GrpcErrorParser.toStatusRuntimeException(IllegalStateException("boom"))
    assertEquals(Status.UNKNOWN to "boom", plain.status to plain.message)
    assertEquals(Status.UNAVAILABLE, GrpcErrorParser.toStatusRuntimeException(io.grpc.Status.UNAVAILABLE.withDescription("down").asRuntimeException()).status)
  }
}
