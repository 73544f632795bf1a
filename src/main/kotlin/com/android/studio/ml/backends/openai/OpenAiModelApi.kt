/*
 * Turns a ModelRequest into an OpenAI chat-completion request, and turns the streamed chunks back
 * into ModelResponses. toParams and addMessage build the request. streamGenerateContent subscribes
 * to the streaming call inside a callbackFlow and emits each text piece at once. It collects
 * tool-call pieces, the finish reason, usage and the model name in locals, which onComplete sends
 * as one last response before closing the flow; a stream error fails the flow instead.
 */
package com.android.studio.ml.backends.openai

import com.google.gson.Gson
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import com.openai.client.OpenAIClientAsync
import com.openai.core.JsonValue
import com.openai.core.http.AsyncStreamResponse
import com.openai.models.FunctionDefinition
import com.openai.models.FunctionParameters
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam
import com.openai.models.chat.completions.ChatCompletionChunk
import com.openai.models.chat.completions.ChatCompletionContentPart
import com.openai.models.chat.completions.ChatCompletionContentPartImage
import com.openai.models.chat.completions.ChatCompletionContentPartText
import com.openai.models.chat.completions.ChatCompletionCreateParams
import com.openai.models.chat.completions.ChatCompletionMessageFunctionToolCall
import com.openai.models.chat.completions.ChatCompletionToolMessageParam
import java.util.Base64
import java.util.Optional
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/**
 * A model behind an OpenAI-compatible chat-completions endpoint, asked through the openai-java
 * client. Text streams as it comes; tool calls, whose arguments arrive in pieces, are sent whole
 * with the last response.
 */
class OpenAiModelApi(
  internal val client: Lazy<OpenAIClientAsync>,
  override val config: ModelConfig,
  val description: String,
) : ModelApi {

  /**
   * Every collection starts its own streaming request, so the locals below belong to one call and
   * are touched only from the handler's callbacks.
   */
  override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> = callbackFlow {
    // Tool-call pieces keyed by the index the server gives each call; sorting keeps the final list
    // in index order, so pieces for index 1 that arrive before index 0 still yield call 0, then
    // call 1.
    val toolCalls = sortedMapOf<Long, PartialToolCall>()
    var finishReason = FinishReason.UNSPECIFIED
    var usage: ModelUsageStats? = null
    var modelName: String? = null
    val stream = client.value.chat().completions().createStreaming(toParams(modelRequest))
    stream.subscribe(object : AsyncStreamResponse.Handler<ChatCompletionChunk> {
      override fun onNext(value: ChatCompletionChunk) {
        modelName = value.model()
        // The third count is always 0; the other three come from the chunk's usage, and a later
        // chunk with usage replaces an earlier one.
        value.usage().ifPresent { usage = ModelUsageStats(it.promptTokens(), it.completionTokens(), 0, it.totalTokens()) }
        for (choice in value.choices()) {
          choice.finishReason().ifPresent { finishReason = toFinishReason(it) }
          val delta = choice.delta()
          delta.toolCalls().ifPresent { calls ->
            calls.forEach { call ->
              val partial = toolCalls.getOrPut(call.index()) { PartialToolCall() }
              // An id in any piece replaces the stored one; pieces without an id leave it alone.
              call.id().ifPresent { partial.id = it }
              call.function().ifPresent { f ->
                f.name().ifPresent { partial.name.append(it) }
                // Pieces are appended in arrival order, so arguments split as {"a": and 1} come
                // out whole as {"a":1}.
                f.arguments().ifPresent { partial.arguments.append(it) }
              }
            }
          }
          // Empty or absent content sends nothing; otherwise each piece goes out at once as its
          // own response, and trySend does not wait.
          delta.content().orNull()?.takeIf { it.isNotEmpty() }?.let { trySend(ModelResponse(id = value.id(), text = it, modelName = value.model())) }
        }
      }

      // Called once the stream ends; with an error the flow fails and no final response is sent.
      override fun onComplete(error: Optional<Throwable>) {
        if (error.isPresent) {
          close(error.get())
          return
        }
        // A call without an id is named call_ plus its position in index order, and empty
        // arguments become {}, so a call with no arguments still carries a JSON object.
        val calls = toolCalls.values.mapIndexed { i, call ->
          ToolCall(call.id ?: "call_$i", call.name.toString(), call.arguments.toString().ifEmpty { "{}" })
        }
        // The last response has no text: only the gathered tool calls (possibly none), usage,
        // model name and finish reason.
        trySend(ModelResponse(toolCalls = calls, modelName = modelName, usage = usage, finishReason = finishReason))
        close()
      }
    })
    awaitClose { stream.close() }
  }.buffer(Channel.UNLIMITED) // the client's callbacks can't wait, so no piece of a long answer is dropped while the collector is busy

  private class PartialToolCall(var id: String? = null, val name: StringBuilder = StringBuilder(), val arguments: StringBuilder = StringBuilder())

  private fun toParams(request: ModelRequest): ChatCompletionCreateParams {
    val builder = ChatCompletionCreateParams.builder().model(config.id)
    if (request.systemPrompt.isNotEmpty()) builder.addSystemMessage(request.systemPrompt)
    request.messages.forEach { addMessage(builder, it) }
    // Every tool must have a JSON input schema; any other kind makes the cast throw, and the
    // request is not built.
    request.tools.forEach { tool ->
      val schema = (tool.inputSchema as InputSchema.Json).schema
      @Suppress("UNCHECKED_CAST")
      val properties = gson.fromJson(schema, Map::class.java) as Map<String, Any?>
      val parameters = FunctionParameters.builder().putAllAdditionalProperties(properties.mapValues { JsonValue.from(it.value) }).build()
      builder.addFunctionTool(FunctionDefinition.builder().name(tool.name).description(tool.description).parameters(parameters).build())
    }
    // Temperature and the output limit are sent only when the generation config sets them.
    request.generationConfig.temperature?.let { builder.temperature(it.toDouble()) }
    request.generationConfig.maxOutputTokens?.let { builder.maxCompletionTokens(it.toLong()) }
    if (request.generationConfig.stopSequences.isNotEmpty()) builder.stopOfStrings(request.generationConfig.stopSequences)
    return builder.build()
  }

  private fun addMessage(builder: ChatCompletionCreateParams.Builder, message: ChatMessage) {
    // A user message with images becomes one text part, followed by one image part per image, each
    // a base64 data URL such as data:image/png;base64,...; a tool-result message becomes one tool
    // message per response.
    when (message) {
      is UserChatMessage ->
        if (message.images.isEmpty()) builder.addUserMessage(message.text)
        else builder.addUserMessageOfArrayOfContentParts(
          listOf(ChatCompletionContentPart.ofText(ChatCompletionContentPartText.builder().text(message.text).build())) +
            message.images.map { image ->
              val url = "data:${image.mimeType};base64," + Base64.getEncoder().encodeToString(image.data)
              ChatCompletionContentPart.ofImageUrl(ChatCompletionContentPartImage.builder().imageUrl(ChatCompletionContentPartImage.ImageUrl.builder().url(url).build()).build())
            }
        )
      is ModelChatMessage -> {
        // Replayed assistant turns keep their tool calls, so the tool messages after them can
        // refer to their ids.
        val assistant = ChatCompletionAssistantMessageParam.builder().content(message.text)
        message.toolCalls.forEach { call ->
          assistant.addToolCall(
            ChatCompletionMessageFunctionToolCall.builder()
              .id(call.id)
              .function(ChatCompletionMessageFunctionToolCall.Function.builder().name(call.name).arguments(call.args).build())
              .build()
          )
        }
        builder.addMessage(assistant.build())
      }
      is ToolResultChatMessage ->
        message.toolResponses.forEach { response ->
          builder.addMessage(ChatCompletionToolMessageParam.builder().toolCallId(response.toolCallId).content(response.response).build())
        }
    }
  }

  private fun toFinishReason(reason: ChatCompletionChunk.Choice.FinishReason): FinishReason =
    when (reason) {
      // A stop for tool calls also maps to STOP; any reason not listed here becomes OTHER.
      ChatCompletionChunk.Choice.FinishReason.STOP, ChatCompletionChunk.Choice.FinishReason.TOOL_CALLS -> FinishReason.STOP
      ChatCompletionChunk.Choice.FinishReason.LENGTH -> FinishReason.MAX_TOKENS
      ChatCompletionChunk.Choice.FinishReason.CONTENT_FILTER -> FinishReason.SAFETY
      else -> FinishReason.OTHER
    }

  private fun <T> Optional<T>.orNull(): T? = orElse(null)

  private companion object {
    val gson = Gson()
  }
}
