/*
 * Translates between the protobuf messages of the gRPC model API and the domain model types, in
 * both directions. An incoming request is converted by toModelRequest, which combines the system
 * prompt, the tool list, the chat messages and a generation config. Chat messages turn image and
 * blob bytes into blobs through the conversation's BlobFactory. The generation config takes the
 * request's values over the conversation's defaults. Outgoing domain responses and statuses are
 * rebuilt as gRPC messages and codes, and two private helpers render domain requests and responses
 * as readable strings for debugging.
 */
package com.android.studio.ml.geminicoder.localharness

import com.google.android.studio.jetski.modelapi.ChatMessage.MessageCase
import com.google.android.studio.jetski.modelapi.FinishReason as GrpcFinishReason
import com.google.android.studio.jetski.modelapi.ModelRequest
import com.google.android.studio.jetski.modelapi.ModelResponse as GrpcModelResponse
import com.google.protobuf.ByteString
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.diagnostic.Logger
import io.grpc.Status
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Converts a serialized ModelProto ModelRequest to our domain ModelRequest type.
 */
internal suspend fun ModelRequest.toModelRequest(conversation: Conversation, log: Logger): com.google.studiobot.datamodel.models.ModelRequest {
  // The right-hand side still refers to the protobuf property, because the local name only shadows
  // it after this declaration.
  val systemPrompt = systemPrompt
  val tools = toToolFunctions()
  // The factory is handed on as the nullable BlobFactory that toChatMessages accepts, where a null
  // factory makes attachments be dropped with a warning instead of failing the request.
  val blobFactory = conversation.getBlobFactory()
  val messages = toChatMessages(blobFactory, log)
  // Needs the conversation because request fields are layered over its stored config rather than
  // used alone.
  val generationConfig = toGenerationConfig(conversation)

  return com.google.studiobot.datamodel.models.ModelRequest(
    systemPrompt = systemPrompt,
    tools = tools,
    messages = messages,
    generationConfig = generationConfig,
  )
}

// Beautified toString formatting for debugging domain ModelRequest objects
private fun com.google.studiobot.datamodel.models.ModelRequest.toJsonString(): String {
  // Each list is encoded with the default Json configuration, so only the outer template is
  // indented and the lists themselves come out as single-line JSON.
  val serializedTools = Json.encodeToString(ListSerializer(ToolFunction.serializer()), tools)
  val serializedMessages = Json.encodeToString(ListSerializer(ChatMessage.serializer()), messages)
  return """
    ModelRequest(
      systemPrompt="$systemPrompt",
      tools=$serializedTools,
      messages=$serializedMessages,
      generationConfig=$generationConfig
    )
  """.trimIndent()
}

// Beautified toString formatting for debugging domain ModelResponse objects
private fun ModelResponse.toJsonString(): String {
  val deltaToolCallsJson = Json.encodeToString(ListSerializer(ToolCall.serializer()), deltaToolCalls)
  // A null usage renders as the literal text null in the template below.
  val usageJson = usage?.let { Json.encodeToString(ModelUsageStats.serializer(), it) }
  return """
    ModelResponse(
      id=$id,
      deltaText=$deltaText,
      deltaThinking=$deltaThinking,
      deltaSignature=$deltaSignature,
      deltaToolCalls=$deltaToolCallsJson,
      modelName=$modelName,
      usage=$usageJson,
      finishReason=$finishReason,
      providerId=$providerId
    )
  """.trimIndent()
}

/**
 * Converts the messages in this protobuf ModelRequest to an inner domain ChatMessage list.
 */
internal suspend fun ModelRequest.toChatMessages(
  blobFactory: BlobFactory?,
  log: Logger,
): List<ChatMessage> {
  // Only messages with a recognised case are added, so the result can be shorter than messagesList
  // but keeps its order.
  val messages = mutableListOf<ChatMessage>()
  for (msg in messagesList) {
    val domainMsg: ChatMessage? =
      when (msg.messageCase) {
        MessageCase.USER_MESSAGE -> {
          // Warns once per message. With a null factory, the safe call below yields null for every
          // image, so mapNotNull returns an empty list.
          if (blobFactory == null && msg.userMessage.imagesList.isNotEmpty()) {
            log.warn(
              "Dropping ${msg.userMessage.imagesList.size} user image attachment(s) " +
                "because BlobFactory is null"
            )
          }
          val images =
            msg.userMessage.imagesList.mapNotNull { img ->
              val blobFactoryResult =
                blobFactory?.createBlob(img.data.toByteArray(), img.mimeType)
              // A null result (no factory) and a failed result both drop the image, but only a
              // failure carrying an exception is logged.
              if (blobFactoryResult == null || blobFactoryResult.isFailure) {
                val exception = blobFactoryResult?.exceptionOrNull()
                if (exception != null) {
                  log.warn(
                    "Skipping invalid user image blob (${img.mimeType}): ${exception.message}",
                    exception,
                  )
                }
                null
              } else {
                // getOrThrow cannot throw here because the failure case was ruled out above.
                blobFactoryResult.getOrThrow()
              }
            }
          UserChatMessage(text = msg.userMessage.text, images = images)
        }

        MessageCase.MODEL_MESSAGE -> {
          val toolCalls =
            msg.modelMessage.toolCallsList.map { tc ->
              val callId =
                if (tc.id.isBlank()) {
                  // Blank covers both empty and whitespace-only IDs. Each such call gets its own
                  // random ID, and tool result messages below keep their toolCallId unchanged.
                  val generatedId = UUID.randomUUID().toString()
                  log.warn(
                    "Received tool call with blank ID for tool '${tc.name}'. " +
                      "Auto-generating fallback ID: $generatedId"
                  )
                  generatedId
                } else {
                  tc.id
                }
              // A tool call without an isComplete value counts as complete.
              val isComplete = if (tc.hasIsComplete()) tc.isComplete else true
              ToolCall(
                id = callId,
                name = tc.name,
                args = tc.argumentsJson,
                isComplete = isComplete,
              )
            }
          // ifEmpty maps protobuf default empty strings to null, so an unset field and an empty
          // string reach the domain model the same way.
          ModelChatMessage(
            text = msg.modelMessage.text,
            toolCalls = toolCalls,
            thoughts = msg.modelMessage.thought.ifEmpty { null },
            thoughtSignature = msg.modelMessage.thoughtSignature.ifEmpty { null },
            modelName = msg.modelMessage.modelName.ifEmpty { null },
          )
        }

        // Each tool response keeps its own blob list. A failed blob is skipped on its own while
        // the rest of that response is kept.
        MessageCase.TOOL_RESULT_MESSAGE -> {
          val toolResponses =
            msg.toolResultMessage.toolResponsesList.map { tr ->
              val blobs =
                if (blobFactory == null && tr.blobsList.isNotEmpty()) {
                  log.warn(
                    "Dropping ${tr.blobsList.size} tool result blob(s) for tool " +
                      "'${tr.name}' because BlobFactory is null"
                  )
                  // Reached only when the factory is null and blobs exist, so the whole list for
                  // that tool is discarded at once.
                  emptyList()
                } else {
                  // The !! below cannot throw. This branch runs with a null factory only when
                  // blobsList is empty, and then mapNotNull never invokes its lambda.
                  tr.blobsList.mapNotNull { img ->
                    val blobFactoryResult =
                      blobFactory!!.createBlob(img.data.toByteArray(), img.mimeType)
                    if (blobFactoryResult.isFailure) {
                      val exception = blobFactoryResult.exceptionOrNull()
                      if (exception != null) {
                        log.warn(
                          "Skipping invalid tool result blob (${img.mimeType}) " +
                            "for tool '${tr.name}': ${exception.message}",
                          exception,
                        )
                      }
                      null
                    } else {
                      blobFactoryResult.getOrThrow()
                    }
                  }
                }
              ToolResponse(
                name = tr.name,
                toolCallId = tr.toolCallId,
                response = tr.response,
                isError = tr.isError,
                blobs = blobs,
              )
            }
          ToolResultChatMessage(toolResponses = toolResponses)
        }

        else -> null
      }
    // The else branch above yields null for unset or unknown message cases, and those messages are
    // skipped here.
    if (domainMsg != null) {
      messages.add(domainMsg)
    }
  }
  return messages
}

/**
 * Converts the tool functions in this protobuf ModelRequest to an inner domain ToolFunction list.
 */
private fun ModelRequest.toToolFunctions(): List<ToolFunction> =
  toolsList.map { t ->
    ToolFunction(
      name = t.name,
      description = t.description,
      inputSchema = InputSchema.Json(t.parametersJsonSchema.takeIf { it.isNotBlank() } ?: "{}"),
    )
  }

/**
 * Converts the generation config in this protobuf ModelRequest to an inner domain
 * GenerationConfig object.
 *
 * @param conversation the local conversation containing default config
 * @return the combined GenerationConfig
 */
private fun ModelRequest.toGenerationConfig(conversation: Conversation): GenerationConfig {
  // Fallback order is the conversation's config, then the agent defaults, and the fields below
  // override this base one by one.
  val baseGenerationConfig = conversation.generationConfig
    ?: GenerationConfig.defaultForAgent()

  // The has-checks separate an unset field from an explicit zero. For example, with a base
  // temperature of 0.7, a request that explicitly sets 0.0 yields 0.0, while an unset one keeps
  // 0.7.
  val candidateCount = if (generationConfig.hasCandidateCount()) {
    generationConfig.candidateCount
  } else {
    baseGenerationConfig.candidateCount
  }

  val temperature = if (generationConfig.hasTemperature()) {
    generationConfig.temperature
  } else {
    baseGenerationConfig.temperature
  }

  val maxOutputTokens = if (generationConfig.hasMaxOutputTokens()) {
    generationConfig.maxOutputTokens
  } else {
    baseGenerationConfig.maxOutputTokens
  }

  // Repeated fields have no presence flag, so an empty list means inherit. A request therefore
  // cannot clear stop sequences that the base config defines.
  val stopSequences = if (generationConfig.stopSequencesList.isNotEmpty()) {
    generationConfig.stopSequencesList
  } else {
    baseGenerationConfig.stopSequences
  }

  // Thinking settings always come from the base config, never from the request, and default to
  // including thoughts when the base has none.
  val thinkingConfig = baseGenerationConfig.thinkingConfig
    ?: ThinkingConfig(includeThoughts = true)

  // copy keeps every other base field, such as those the request cannot express, unchanged.
  return baseGenerationConfig.copy(
    candidateCount = candidateCount,
    temperature = temperature,
    maxOutputTokens = maxOutputTokens,
    stopSequences = stopSequences,
    thinkingConfig = thinkingConfig,
  )
}

/**
 * Converts a domain ModelResponse to a gRPC GrpcModelResponse.
 *
 * Delta tool calls are copied one to one, together with their `isComplete` flag.
 */
internal fun ModelResponse.toGrpcModelResponse(): GrpcModelResponse {
  val builder = GrpcModelResponse.newBuilder()
  // Each nullable field is set only when present, so absent values leave the protobuf default in
  // place instead of being passed to a setter as null.
  id?.let { builder.setId(it) }
  deltaText?.let { builder.setDeltaText(it) }
  deltaThinking?.let { builder.setDeltaThinking(it) }
  // The domain signature is a String and the protobuf field is bytes, so it is stored as its UTF-8
  // encoding.
  deltaSignature?.let { builder.setDeltaSignature(ByteString.copyFromUtf8(it)) }

  // Order is preserved, and the isComplete flag is passed as is, matching how toChatMessages reads
  // it on the way in.
  deltaToolCalls.forEach { tc ->
    builder.addDeltaToolCalls(
      com.google.android.studio.jetski.modelapi.ToolCall.newBuilder()
        .setId(tc.id)
        .setName(tc.name)
        .setArgumentsJson(tc.args)
        .setIsComplete(tc.isComplete)
        .build()
    )
  }

  // toInt narrows each count to the Int that these setters take.
  usage?.let { u ->
    builder.setUsage(
      com.google.android.studio.jetski.modelapi.ModelUsageStats.newBuilder()
        .setInputTokens(u.inputTokens.toInt())
        .setOutputTokens(u.outputTokens.toInt())
        .setCacheReadTokens(u.cacheReadTokens.toInt())
        .setThinkingOutputTokens(u.thinkingOutputTokens.toInt())
        .build()
    )
  }

  // UNSPECIFIED is skipped rather than mapped, so the field stays at its protobuf default instead
  // of being set explicitly.
  if (finishReason != FinishReason.UNSPECIFIED) {
    builder.finishReason = finishReason.toGrpcFinishReason()
  }

  // An empty model name is treated like null and leaves the field unset.
  modelName?.takeIf { it.isNotEmpty() }?.let { builder.setModelName(it) }

  return builder.build()
}

/** Converts a domain [com.android.studio.ml.Status] to a gRPC [io.grpc.Status]. */
internal fun com.android.studio.ml.Status.toGrpcStatus(): Status =
  when (this) {
    com.android.studio.ml.Status.OK -> Status.OK
    com.android.studio.ml.Status.CANCELLED -> Status.CANCELLED
    com.android.studio.ml.Status.UNKNOWN -> Status.UNKNOWN
    com.android.studio.ml.Status.INVALID_ARGUMENT -> Status.INVALID_ARGUMENT
    com.android.studio.ml.Status.DEADLINE_EXCEEDED -> Status.DEADLINE_EXCEEDED
    com.android.studio.ml.Status.NOT_FOUND -> Status.NOT_FOUND
    com.android.studio.ml.Status.ALREADY_EXISTS -> Status.ALREADY_EXISTS
    com.android.studio.ml.Status.PERMISSION_DENIED -> Status.PERMISSION_DENIED
    com.android.studio.ml.Status.UNAUTHENTICATED -> Status.UNAUTHENTICATED
    // Both the server-side and the client-side rate limit map to the single gRPC code for
    // exhausted resources.
    com.android.studio.ml.Status.RESOURCE_EXHAUSTED,
    com.android.studio.ml.Status.CLIENT_SIDE_RATE_LIMIT -> Status.RESOURCE_EXHAUSTED

    com.android.studio.ml.Status.FAILED_PRECONDITION -> Status.FAILED_PRECONDITION
    com.android.studio.ml.Status.ABORTED -> Status.ABORTED
    com.android.studio.ml.Status.OUT_OF_RANGE -> Status.OUT_OF_RANGE
    com.android.studio.ml.Status.UNIMPLEMENTED -> Status.UNIMPLEMENTED
    com.android.studio.ml.Status.INTERNAL -> Status.INTERNAL
    com.android.studio.ml.Status.UNAVAILABLE -> Status.UNAVAILABLE
    com.android.studio.ml.Status.DATA_LOSS -> Status.DATA_LOSS
    // There is no gRPC code for a malformed function call, so it is reported as an invalid
    // argument. With no else branch, the when must cover every domain status, so any new value
    // needs a mapping here.
    com.android.studio.ml.Status.MALFORMED_FUNCTION_CALL -> Status.INVALID_ARGUMENT
  }

/**
 * Maps each domain reason to the gRPC constant with the same name after the FINISH_REASON_ prefix.
 * The when has no else branch, so every reason must be listed.
 */
private fun FinishReason.toGrpcFinishReason(): GrpcFinishReason =
  when (this) {
    FinishReason.UNSPECIFIED -> GrpcFinishReason.FINISH_REASON_UNSPECIFIED
    FinishReason.STOP -> GrpcFinishReason.FINISH_REASON_STOP
    FinishReason.MAX_TOKENS -> GrpcFinishReason.FINISH_REASON_MAX_TOKENS
    FinishReason.SAFETY -> GrpcFinishReason.FINISH_REASON_SAFETY
    FinishReason.RECITATION -> GrpcFinishReason.FINISH_REASON_RECITATION
    FinishReason.MISSING_THOUGHT_SIGNATURE ->
      GrpcFinishReason.FINISH_REASON_MISSING_THOUGHT_SIGNATURE
    FinishReason.LANGUAGE -> GrpcFinishReason.FINISH_REASON_LANGUAGE
    FinishReason.OTHER -> GrpcFinishReason.FINISH_REASON_OTHER
    FinishReason.BLOCKLIST -> GrpcFinishReason.FINISH_REASON_BLOCKLIST
    FinishReason.PROHIBITED_CONTENT -> GrpcFinishReason.FINISH_REASON_PROHIBITED_CONTENT
    FinishReason.SPII -> GrpcFinishReason.FINISH_REASON_SPII
    FinishReason.MALFORMED_FUNCTION_CALL -> GrpcFinishReason.FINISH_REASON_MALFORMED_FUNCTION_CALL
    FinishReason.IMAGE_SAFETY -> GrpcFinishReason.FINISH_REASON_IMAGE_SAFETY
    FinishReason.IMAGE_PROHIBITED_CONTENT -> GrpcFinishReason.FINISH_REASON_IMAGE_PROHIBITED_CONTENT
    FinishReason.IMAGE_OTHER -> GrpcFinishReason.FINISH_REASON_IMAGE_OTHER
    FinishReason.NO_IMAGE -> GrpcFinishReason.FINISH_REASON_NO_IMAGE
    FinishReason.IMAGE_RECITATION -> GrpcFinishReason.FINISH_REASON_IMAGE_RECITATION
    FinishReason.UNEXPECTED_TOOL_CALL -> GrpcFinishReason.FINISH_REASON_UNEXPECTED_TOOL_CALL
    FinishReason.TOO_MANY_TOOL_CALLS -> GrpcFinishReason.FINISH_REASON_TOO_MANY_TOOL_CALLS
    FinishReason.MALFORMED_RESPONSE -> GrpcFinishReason.FINISH_REASON_MALFORMED_RESPONSE
  }
