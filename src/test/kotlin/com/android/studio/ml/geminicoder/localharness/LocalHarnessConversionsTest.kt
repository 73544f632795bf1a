/*
 * Checks the conversions between the harness's gRPC model messages and the chat data model, in
 * both directions. The first test builds a protobuf ModelRequest holding a user message with an
 * image and a model message with a tool call, converts it with toChatMessages, and inspects both
 * results. The second test goes the other way: it turns ModelResponse values into gRPC responses
 * with toGrpcModelResponse, and Status values into gRPC codes with toGrpcStatus.
 */
package com.android.studio.ml.geminicoder.localharness

import com.google.android.studio.jetski.modelapi.ChatMessage as GrpcChatMessage
import com.google.android.studio.jetski.modelapi.FinishReason as GrpcFinishReason
import com.google.android.studio.jetski.modelapi.Image
import com.google.android.studio.jetski.modelapi.ModelMessage
import com.google.android.studio.jetski.modelapi.ModelRequest
import com.google.android.studio.jetski.modelapi.ToolCall as GrpcToolCall
import com.google.android.studio.jetski.modelapi.UserMessage
import com.google.protobuf.ByteString
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.diagnostic.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class LocalHarnessConversionsTest {
  /**
   * toChatMessages takes a Logger as well as the blob factory, so the test supplies one.
   */
  private val log = Logger.getInstance(LocalHarnessConversionsTest::class.java)

  @Test
  fun `harness messages become chat messages, with images as blobs and blank call ids filled`() = runBlocking {
    // The tool call sets only a name and JSON arguments and no id. This lets the test observe the
    // converter filling in an id and marking the call complete.
    val request = ModelRequest.newBuilder()
      .addMessages(GrpcChatMessage.newBuilder().setUserMessage(UserMessage.newBuilder().setText("look").addImages(Image.newBuilder().setData(ByteString.copyFromUtf8("png")).setMimeType("image/png"))))
      .addMessages(GrpcChatMessage.newBuilder().setModelMessage(ModelMessage.newBuilder().setText("ok").addToolCalls(GrpcToolCall.newBuilder().setName("read_file").setArgumentsJson("{}"))))
      .build()
    // The destructuring relies on the converter giving one chat message per request message, in
    // order.
    val (user, model) = request.toChatMessages(BlobFactory, log)
    assertEquals("look", (user as UserChatMessage).text)
    // The image data is the UTF-8 bytes of the text png, so decoding it back checks that the bytes
    // reach the blob unchanged.
    assertEquals("png", user.images.single().data.decodeToString())
    val call = (model as ModelChatMessage).toolCalls.single()
    assertEquals("read_file" to true, call.name to call.isComplete)
    assertFalse(call.id.isBlank())
    // Without a blob factory the image is dropped and the message kept.
    assertEquals(emptyList(), (request.toChatMessages(null, log).first() as UserChatMessage).images)
  }

  @Test
  fun `a response goes back with only its set fields, and statuses map to gRPC codes`() {
    // No finish reason, id or usage is given, so the gRPC message keeps the protobuf defaults: an
    // empty id, FINISH_REASON_UNSPECIFIED and no usage.
    val grpc = ModelResponse(text = "Hi", thoughtSignature = "sig", toolCalls = listOf(ToolCall("1", "grep", "{}", isComplete = false))).toGrpcModelResponse()
    // deltaSignature is a protobuf ByteString, so toStringUtf8 is needed to compare it with the
    // signature text.
    assertEquals(Triple("Hi", "sig", ""), Triple(grpc.deltaText, grpc.deltaSignature.toStringUtf8(), grpc.id))
    assertEquals(false, grpc.deltaToolCallsList.single().isComplete)
    assertEquals(GrpcFinishReason.FINISH_REASON_UNSPECIFIED to false, grpc.finishReason to grpc.hasUsage())
    assertEquals(GrpcFinishReason.FINISH_REASON_STOP, ModelResponse(finishReason = FinishReason.STOP).toGrpcModelResponse().finishReason)
    assertEquals(io.grpc.Status.Code.RESOURCE_EXHAUSTED, com.android.studio.ml.Status.CLIENT_SIDE_RATE_LIMIT.toGrpcStatus().code)
    assertEquals(io.grpc.Status.Code.INVALID_ARGUMENT, com.android.studio.ml.Status.MALFORMED_FUNCTION_CALL.toGrpcStatus().code)
  }
}
