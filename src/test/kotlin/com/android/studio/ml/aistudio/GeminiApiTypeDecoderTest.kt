/*
 * Tests GeminiApiTypeDecoder on raw JSON bodies. The parts of a generate response fold into a
 * single model response. Error bodies, and a candidate that finishes with a malformed function
 * call, become a StatusRuntimeException carrying the status, message and retry delay. A
 * list-models body becomes a Result whose models leave out deprecated entries.
 */
package com.android.studio.ml.aistudio

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.studiobot.datamodel.models.FinishReason
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GeminiApiTypeDecoderTest {
  @Test
  fun `a response's parts join into text, thinking and tool calls, with the finish reason and usage`() {
    val response = GeminiApiTypeDecoder.extractModelResponse(
      """{"candidates": [{"content": {"parts": [
           {"text": "Let me see", "thought": true, "thoughtSignature": "s1"},
           {"text": "Hello "}, {"text": "there"},
           {"functionCall": {"name": "read_file", "args": {"path": "a.kt"}}, "thoughtSignature": "s2"}]},
         "finishReason": "stop"}],
         "modelVersion": "models/gemini-x", "usageMetadata": {"promptTokenCount": 3, "candidatesTokenCount": 4}}"""
    )
    // Parts flagged thought go to thinking and the others are concatenated: "Hello " + "there" =
    // "Hello there". The signature kept is the last one seen, s2 from the function call, not s1.
    assertEquals(Triple("Hello there", "Let me see", "s2"), Triple(response.text, response.thinking, response.thoughtSignature))
    // The call's args object comes back as compact JSON text.
    assertEquals("read_file" to """{"path":"a.kt"}""", response.toolCalls.single().let { it.name to it.args })
    // The lowercase "stop" still maps to STOP, the "models/" prefix is stripped from modelVersion,
    // and responseTokens comes from candidatesTokenCount (4).
    assertEquals(Triple(FinishReason.STOP, "gemini-x", 4L), Triple(response.finishReason, response.modelName, response.usage?.responseTokens))
  }

  @Test
  fun `errors carry their status and retry delay, list-models errors come as a failed result`() {
    val body = """{"error": {"code": 429, "message": "Slow down", "status": "RESOURCE_EXHAUSTED",
      "details": [{"@type": "type.googleapis.com/google.rpc.RetryInfo", "retryDelay": "30s"}]}}"""
    val thrown = assertFailsWith<StatusRuntimeException> { GeminiApiTypeDecoder.extractModelResponse(body) }
    // The retry delay "30s" is taken from the RetryInfo detail and ends up in metadata.
    assertEquals(Triple(Status.RESOURCE_EXHAUSTED, "Slow down", "30s"), Triple(thrown.status, thrown.message, thrown.metadata))
    // The list-models path does not throw; it returns the same error wrapped in a failed Result.
    assertEquals(Status.RESOURCE_EXHAUSTED, (GeminiApiTypeDecoder.extractListModelsResponseOrThrowError(body).exceptionOrNull() as StatusRuntimeException).status)
    // No error object is present here: the finish reason alone makes the decoder throw, with
    // status MALFORMED_FUNCTION_CALL.
    assertEquals(Status.MALFORMED_FUNCTION_CALL, assertFailsWith<StatusRuntimeException> {
      GeminiApiTypeDecoder.extractModelResponse("""{"candidates": [{"finishReason": "MALFORMED_FUNCTION_CALL"}]}""")
    }.status)
  }

  @Test
  fun `listed models leave out deprecated ones and name the rest from their ids when they have no display name`() {
    val models = GeminiApiTypeDecoder.extractListModelsResponseOrThrowError(
      """{"models": [{"name": "models/gemini-2.5-flash", "inputTokenLimit": 100},
         {"name": "models/old-one", "modelStage": "DEPRECATED"}], "nextPageToken": "p2"}"""
    ).getOrThrow()
    // "gemini-2.5-flash" has no display name, so one is derived from the id, "Gemini 2.5 Flash";
    // the DEPRECATED entry is dropped.
    assertEquals(listOf(Triple("gemini-2.5-flash", "Gemini 2.5 Flash", 100)), models.models.map { Triple(it.id, it.modelDisplayName, it.inputTokenLimit) })
    assertEquals("p2", models.nextPageToken)
  }
}
