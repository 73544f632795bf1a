package com.android.studio.ml.backends.aicode

import com.android.studio.ml.metrics.SessionIdProvider
import com.android.studio.ml.prompting.FunctionCallingProtobufAdapter
import com.google.gca.aicode.Content
import com.google.gca.aicode.FetchConfigResponse
import com.google.gca.aicode.FunctionDeclaration
import com.google.gca.aicode.FunctionResponse
import com.google.gca.aicode.GenerateContentRequest
import com.google.gca.aicode.GenerationConfig
import com.google.gca.aicode.GenerationConfigKt
import com.google.gca.aicode.Schema
import com.google.gca.aicode.Tool
import com.google.gca.aicode.Type
import com.google.gca.aicode.aiCodeConfig
import com.google.gca.aicode.blob
import com.google.gca.aicode.content
import com.google.gca.aicode.functionCall
import com.google.gca.aicode.functionDeclaration
import com.google.gca.aicode.functionResponse
import com.google.gca.aicode.functionResponseBlob
import com.google.gca.aicode.functionResponsePart
import com.google.gca.aicode.generateContentRequest
import com.google.gca.aicode.generationConfig
import com.google.gca.aicode.part
import com.google.gca.aicode.schema
import com.google.gca.aicode.tool
import com.google.protobuf.ByteString
import com.google.protobuf.struct
import com.google.protobuf.value
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FunctionParameter
import com.google.studiobot.datamodel.models.FunctionParameterType
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.models.ThinkingLevel
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger

/**
 * Encodes [ModelRequest] into the AI Code [GenerateContentRequest] using Kotlin DSL
 * proto.
 */
object AiCodeTypeEncoderV2 {

    /**
     * Encodes a [ModelRequest] into a [GenerateContentRequest] for the AI Code backend.
     *
     * @param modelRequest The domain-agnostic model request.
     * @param inferenceMode The inference target (experience or proxy).
     * @param modelConfig The model configuration for capability checks.
     * @param sessionIdProvider Provider for the session ID.
     * @return A [GenerateContentRequest] proto for the AI Code backend.
     */
    fun encode(
        modelRequest: ModelRequest,
        inferenceMode: InferenceMode,
        modelConfig: ModelConfig,
        sessionIdProvider: () -> String = { SessionIdProvider.getSessionId() }
    ): GenerateContentRequest {
        val config = modelRequest.generationConfig

        return generateContentRequest {
            when (inferenceMode) {
                is InferenceMode.Experience ->
                    this.aicode = aiCodeConfig { this.experience = inferenceMode.experienceId }

                is InferenceMode.Proxy -> this.model = inferenceMode.modelId
            }

            // 1. System Instruction
            if (modelRequest.systemPrompt.isNotEmpty()) {
                // The system prompt is sent as user-role content. An empty prompt leaves
                // systemInstruction unset.
                this.systemInstruction = content {
                    this.role = Role.User.toString()
                    this.parts += part {
                        this.text = modelRequest.systemPrompt
                    }
                }
            }

            // 2. Contents (Messages)
            this.contents += normalizeMessages(modelRequest.messages).map { message ->
                when (message) {
                    is ModelChatMessage -> message.toProtoContent()
                    is ToolResultChatMessage -> {
                        // The message is still encoded; its content falls back to a placeholder
                        // text part.
                        if (message.toolResponses.isEmpty()) {
                            thisLogger().error(
                                "Unexpected ToolResultChatMessage with no toolResponses. sessionId: ${sessionIdProvider()}"
                            )
                        }
                        message.toProtoContent()
                    }

                    is UserChatMessage -> {
                        // The message is still encoded, with a "Continue" placeholder part in
                        // place of content.
                        if (message.text.isBlank() && message.images.isEmpty()) {
                            thisLogger().error(
                                "Unexpected UserChatMessage with no text and no images. sessionId: ${sessionIdProvider()}"
                            )
                        }
                        message.toProtoContent()
                    }
                }
            }

            // 3. Tools
            if (config.enableWebSearch == true || modelRequest.tools.isNotEmpty()) {
                this.tools += tool {
                    // enableWebSearch is nullable; only an explicit true turns on search.
                    if (config.enableWebSearch == true) {
                        this.googleSearch = Tool.GoogleSearch.getDefaultInstance()
                    }
                    this.functionDeclarations += modelRequest.tools.map { it.toFunctionDeclaration() }
                }
            }

            // 4. Generation Config
            this.generationConfig = generationConfig {
                config.candidateCount?.let { this.candidateCount = it }

                // Unset values stay off the proto, so the backend defaults apply.
                config.maxOutputTokens?.let { this.maxOutputTokens = it }
                config.temperature?.let { this.temperature = it }
                this.stopSequences += config.stopSequences

                // A thinking config that fails the capability check becomes null and is left
                // unset.
                config.thinkingConfig?.toProto(modelConfig)?.let {
                    this.thinkingConfig = it
                }
            }

            // The provider is called again here, so the session ID in the request comes from a
            // separate call from the one used in the log messages.
            this.sessionId = sessionIdProvider()
            this.labels.putAll(
                buildMap {
                    // A labels entry is added only when a use case is set.
                    config.useCase?.let { put("use_case", it.id) }
                }
            )
        }
    }

    /**
     * Normalizes a list of chat messages by:
     * - Coalescing consecutive [ToolResultChatMessage]s.
     * - Pairing a [ModelChatMessage] with function calls with the [ToolResultChatMessage] that follows it,
     *   reconciling the responses with the calls.
     * - Filtering out function calls from [ModelChatMessage] that are followed by a message which is
     *   not a function response.
     *
     * @param messages The list of messages to normalize.
     * @return A normalized list of chat messages.
     */
    internal fun normalizeMessages(messages: List<ChatMessage>): List<ChatMessage> {

        // An empty history gives an empty list with no further work.
        if (messages.isEmpty()) return emptyList()

        // Back-to-back tool result messages merge into one, keeping response order, so a model
        // message with several calls can be paired with a single following result message.
        val afterToolResultCoealescing =
            messages.fold(mutableListOf<ChatMessage>()) { acc, msg ->
                if (msg is ToolResultChatMessage) {
                    val last = acc.lastOrNull()
                    if (last is ToolResultChatMessage) {
                        acc[acc.lastIndex] =
                            last.copy(toolResponses = last.toolResponses + msg.toolResponses)
                    } else {
                        acc.add(msg)
                    }
                } else {
                    acc.add(msg)
                }
                acc
            }

        val normalized = mutableListOf<ChatMessage>()
        var index = 0
        while (index < afterToolResultCoealescing.size) {
            val msg = afterToolResultCoealescing[index]
            // Only a model message with tool calls needs a partner; any other message passes
            // through unchanged.
            if (msg is ModelChatMessage && msg.toolCalls.isNotEmpty()) {
                when (val nextMessage = afterToolResultCoealescing.getOrNull(index + 1)) {
                    is ToolResultChatMessage -> {
                        normalized.add(msg)
                        // The result message is replaced by its reconciled form, so its responses
                        // line up one-to-one with the calls.
                        normalized.add(reconcileToolResponses(msg, nextMessage))
                        // The tool result message has been consumed as well.
                        index += 2
                        continue
                    }
                    // A trailing model message keeps its calls, since their results may not exist
                    // yet.
                    null -> {
                        normalized.add(msg)
                    }
                    is ModelChatMessage, is UserChatMessage -> {
                        // If the next message can not be paired to this function call, then
                        // filter this function call out.
                        normalized.add(msg.copy(toolCalls = emptyList()))
                    }
                }
            } else {
                // A tool result that does not follow a model message with calls is passed through
                // here without reconciliation.
                normalized.add(msg)
            }
            index++
        }
        return normalized
    }

    /**
     * Correlates [toolResultMessage] responses with the tool calls from [modelMessage].
     * - Matches by ID if available.
     * - Matches by name as fallback.
     * - If a call has no response, a "cancelled" error response is synthesized.
     * - If a response cannot be matched to a call (by ID if present, else by name), it is discarded.
     *
     * @param modelMessage The ModelChatMessage containing the function calls.
     * @param toolResultMessage The ToolResultChatMessage with the responses.
     * @return A new [ToolResultChatMessage] with responses aligned with the model's tool calls.
     */
    private fun reconcileToolResponses(
        modelMessage: ModelChatMessage,
        toolResultMessage: ToolResultChatMessage
    ): ToolResultChatMessage {
        // Match by ID, then by name; synthesize cancelled responses for unmatched calls
        // and discard extraneous responses.
        val remainingResponses = toolResultMessage.toolResponses.toMutableList()
        // First pass matches by ID only, and only against responses with a non-empty toolCallId,
        // so an empty ID never pairs with an empty call ID. Matched responses are removed from
        // remainingResponses, so one response never serves two calls.
        val alignedResponses: List<ToolResponse> = modelMessage.toolCalls.map { toolCall ->
            val matchingId = remainingResponses.indexOfFirst { it.toolCallId.isNotEmpty() && it.toolCallId == toolCall.id }
            if (matchingId >= 0) remainingResponses.removeAt(matchingId)
            else null
         } .mapIndexed { callIndex, response ->
            if (response != null) {
                response
            } else {
                // Name matching runs only after every call has had its ID pass, so a response with
                // the right ID is never taken by an earlier call that only shares its name. With
                // two calls to the same tool and no IDs, responses are handed out in order.
                val matchingName = remainingResponses.indexOfFirst { it.name == modelMessage.toolCalls[callIndex].name }
                if (matchingName >= 0) {
                    val matched = remainingResponses.removeAt(matchingName)
                    // A response matched by name takes the call's ID, so the backend sees each
                    // function response keyed to the call it answers.
                    if (matched.toolCallId != modelMessage.toolCalls[callIndex].id) {
                        matched.copy(toolCallId = modelMessage.toolCalls[callIndex].id)
                    } else {
                        matched
                    }
                } else {
                    // Each call gets exactly one response, so the output has as many responses as
                    // toolCalls, in call order. For example, 3 calls and 1 matching response give
                    // 1 real and 2 cancelled error responses.
                    ToolResponse(
                        name = modelMessage.toolCalls[callIndex].name,
                        toolCallId = modelMessage.toolCalls[callIndex].id,
                        response = "Tool execution was cancelled or did not produce a response",
                        isError = true
                    )
                }
            }
        }
        // Whatever is left here matched no call by ID or name and is dropped from the request.
        if (remainingResponses.isNotEmpty()) {
            logger<AiCodeTypeEncoderV2>()
                .warn("Discarding ${remainingResponses.size} extraneous tool responses not matching any tool calls")
        }
        return toolResultMessage.copy(toolResponses = alignedResponses)
    }

    /**
     * Converts a [ModelChatMessage] to a Proto [Content] with Role.Model.
     * Handles thought signature propagation and fallback for empty parts.
     */
    private fun ModelChatMessage.toProtoContent(): Content {
        return content {
            this.role = Role.Model.toString()
            // The message signature is attached to exactly one part and then cleared, so it is
            // never sent twice.
            var messageThoughtSignature =
                if (this@toProtoContent.thoughtSignature.isNullOrBlank()) null
                else ThoughtSignature.toProto(this@toProtoContent.thoughtSignature, isBypass = false)
            (text.takeIf { it.isNotEmpty() })?.let { t ->
                this.parts += part {
                    this.text = t
                    // With no tool calls, the text part carries the signature. With tool calls, it
                    // is held back for the first function call part.
                    if (toolCalls.isEmpty()) {
                        messageThoughtSignature?.let {
                            this.thoughtSignature = it
                        }
                        messageThoughtSignature = null
                    }
                }
            }
            toolCalls.forEachIndexed { index, tc ->
                this.parts += part {
                    this.functionCall = functionCall {
                        this.name = tc.name
                        this.id = tc.id
                        this.args = FunctionCallingProtobufAdapter.argsToProtoStruct(tc)
                    }

                    // The thoughtSignature is set only on the first tool call.
                    if (index == 0) {
                        (messageThoughtSignature ?: ThoughtSignature.defaultSignature())?.let {
                            this.thoughtSignature = it
                        }
                        messageThoughtSignature = null
                    }
                }
            }

            // Model content is never left without parts.
            if (this.parts.isEmpty()) {
                // A model message with no text and no calls still yields one part, carrying any
                // signature not yet used.
                this.parts += part {
                    this.text = "N/A"
                    messageThoughtSignature?.let {
                        this.thoughtSignature = it
                    }
                }
            }
        }
    }

    /**
     * Converts a [UserChatMessage] to a Proto [Content] with Role.User.
     * Handles text and image data (blobs).
     */
    private fun UserChatMessage.toProtoContent(): Content {
        return content {
            this.role = Role.User.toString()
            (text.takeIf { it.isNotEmpty() })?.let { this.parts += part { this.text = it } }
            images.forEach { img ->
                this.parts += part {
                    this.inlineData = blob {
                        this.mimeType = img.mimeType.toString()
                        this.data = ByteString.copyFrom(img.data)
                    }
                }
            }
            // Without text or images, a placeholder text part is sent.
            if (this.parts.isEmpty()) {
                this.parts += part { this.text = "Continue" }
            }
        }
    }

    /**
     * Converts a [ToolResultChatMessage] to a Proto [Content] with Role.User.
     * Each tool response produces a separate part.
     */
    private fun ToolResultChatMessage.toProtoContent(): Content {
        return content {
            this.role = Role.User.toString()
            this@toProtoContent.toolResponses.forEach { tr ->
                // Each functionResponse goes into its own part.
                this.parts += part {
                    this.functionResponse = tr.toProto()
                }
            }

            // A result with no responses still yields one text part, so the content is never
            // empty.
            if (this.parts.isEmpty()) {
                this.parts += part { this.text = "Tool execution returned no response" }
            }
        }
    }

    /**
     * Converts a [ToolResponse] to a Proto [FunctionResponse].
     * Handles tool call IDs, error mapping, and binary blobs.
     */
    private fun ToolResponse.toProto(): FunctionResponse {
        return functionResponse {
            this.name = this@toProto.name
            this.id = this@toProto.toolCallId
            this.response = struct {
                // Error responses go under the "error" key and others under "result", so the
                // backend can tell a failure from output.
                if (isError) {
                    this.fields["error"] = value { stringValue = this@toProto.response }
                } else {
                    this.fields["result"] = value { stringValue = this@toProto.response }
                }
            }
            for (blob in this@toProto.blobs) {
                this.parts += functionResponsePart {
                    this.inlineData = functionResponseBlob {
                        this.mimeType = blob.mimeType.toString()
                        this.data = ByteString.copyFrom(blob.data)
                    }
                }
            }
        }
    }

    /**
     * Converts a [com.google.studiobot.datamodel.models.ThinkingConfig] to a Proto
     * [GenerationConfig.ThinkingConfig].
     */
    private fun ThinkingConfig.toProto(
        modelConfig: ModelConfig,
    ): GenerationConfig.ThinkingConfig? {
        // Return null when neither includeThoughts nor thinkingLevel is set
        if (includeThoughts == null && thinkingLevel == null) return null

        if (thinkingLevel != null) {
            val supportedThinkingLevels = modelConfig.supportedThinkingLevels
            // An unsupported level drops the whole config, not just the level, so includeThoughts
            // is not sent either.
            if (!supportedThinkingLevels.any { it.id == thinkingLevel }) {
                logger<ThinkingConfig>().warn(
                    "Requested thinking level '$thinkingLevel' is not supported by model " +
                    "'${modelConfig.id ?: "unknown"}'. Supported levels: ${supportedThinkingLevels.map { it.id }}. " +
                    "Omitting thinking config."
                )
                return null
            }
        }

        return GenerationConfigKt.thinkingConfig {
            this@toProto.includeThoughts?.let { this.includeThoughts = it }
            // Strings outside the four known levels map to THINKING_LEVEL_UNSPECIFIED.
            this@toProto.thinkingLevel?.let { this.thinkingLevel = it.toProtoThinkingLevel() }
        }
    }

    /**
     * Converts AiCode proto thinking levels to domain models, dropping unsupported values
     * and duplicates.
     */
    fun List<FetchConfigResponse.ThinkingConfig.ThinkingLevel>.toThinkingLevels(): List<ThinkingLevel> {
        return this.mapNotNull { level ->
            when (level) {
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.MINIMAL -> ThinkingLevel(id = "minimal", displayName = "Minimal")
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.LOW -> ThinkingLevel(id = "low", displayName = "Low")
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.MEDIUM -> ThinkingLevel(id = "medium", displayName = "Medium")
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.HIGH -> ThinkingLevel(id = "high", displayName = "High")
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.EXTRA_HIGH,
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.THINKING_LEVEL_UNSPECIFIED,
                FetchConfigResponse.ThinkingConfig.ThinkingLevel.UNRECOGNIZED -> {
                    // Ignore EXTRA_HIGH, unrecognized values, and unspecified values
                    null
                }
            }
        }.distinct()
    }

    /**
     * Converts a string thinking level to the corresponding Proto ThinkingLevel enum.
     *
     * @receiver The string ID of the thinking level (e.g., "medium", "high")
     * @return The corresponding Proto ThinkingLevel enum value, or THINKING_LEVEL_UNSPECIFIED for unknown values
     */
    private fun String.toProtoThinkingLevel(): GenerationConfig.ThinkingConfig.ThinkingLevel {
        return when (this) {
            THINKING_LEVEL_MEDIUM -> GenerationConfig.ThinkingConfig.ThinkingLevel.MEDIUM
            THINKING_LEVEL_LOW -> GenerationConfig.ThinkingConfig.ThinkingLevel.LOW
            THINKING_LEVEL_HIGH -> GenerationConfig.ThinkingConfig.ThinkingLevel.HIGH
            THINKING_LEVEL_MINIMAL -> GenerationConfig.ThinkingConfig.ThinkingLevel.MINIMAL
            else -> GenerationConfig.ThinkingConfig.ThinkingLevel.THINKING_LEVEL_UNSPECIFIED
        }
    }

    /**
     * Converts a [ToolFunction] to a Proto [FunctionDeclaration].
     * Handles both parameter-based and JSON-schema-based input definitions.
     */
    private fun ToolFunction.toFunctionDeclaration(): FunctionDeclaration {
        return functionDeclaration {
            name = this@toFunctionDeclaration.name
            description = this@toFunctionDeclaration.description
            when (val schemaValue = this@toFunctionDeclaration.inputSchema) {
                is InputSchema.Parameters -> this.parameters = schemaValue.toProtoSchema()
                is InputSchema.Json -> this.parametersJsonSchema = FunctionCallingProtobufAdapter.toProtoJsonSchema(schemaValue)
            }
        }
    }

    /**
     * Converts an [InputSchema.Parameters] to a Proto [Schema] (object type).
     */
    private fun InputSchema.Parameters.toProtoSchema(): Schema {
        return schema {
            this.type = Type.OBJECT
            this.properties.putAll(parameters.associate { it.name to it.toSchema() })
            this.required += parameters.filter { it.required }.map { it.name }
        }
    }

    /**
     * Converts a [FunctionParameter] to a Proto [Schema].
     * Includes description and recursively maps its type.
     */
    private fun FunctionParameter.toSchema(): Schema {
        // The type schema is built first, then the parameter's description is set on a copy.
        return type.toSchema().toBuilder()
            .also { it.description = this.description }
            .build()
    }

    /**
     * Converts a [FunctionParameterType] to a Proto [Schema].
     * Handles primitive types (string, number, etc.) and complex types (object, list, enum).
     */
    private fun FunctionParameterType.toSchema(): Schema {
        return schema {
            when (val type = this@toSchema) {
                is FunctionParameterType.String -> this.type = Type.STRING
                is FunctionParameterType.Integer -> this.type = Type.INTEGER
                is FunctionParameterType.Long -> this.type = Type.INTEGER
                is FunctionParameterType.Boolean -> this.type = Type.BOOLEAN
                is FunctionParameterType.Number -> this.type = Type.NUMBER

                is FunctionParameterType.Object -> {
                    this.type = Type.OBJECT
                    // Nested objects and list elements convert recursively, to any depth.
                    this.properties.putAll(type.fields.mapValues { it.value.toSchema() })
                    this.required += type.requiredFields
                }

                is FunctionParameterType.List -> {
                    this.type = Type.ARRAY
                    this.items = type.elementType.toSchema()
                }

                is FunctionParameterType.Enum -> {
                    // An enum is a string schema limited to the listed values.
                    this.type = Type.STRING
                    this.enum += type.values
                }
            }
        }
    }


    /**
     * These IDs must match the IDs produced by toThinkingLevels, because the support check
     * compares requested levels against those IDs.
     */
    const val THINKING_LEVEL_MINIMAL = "minimal"
    const val THINKING_LEVEL_LOW = "low"
    const val THINKING_LEVEL_MEDIUM = "medium"
    const val THINKING_LEVEL_HIGH = "high"
}
