/*
 * Groups a system prompt, tools, chat history and generation settings into one request value.
 */
package com.google.studiobot.datamodel.models

data class ModelRequest(
  val systemPrompt: String,
  val tools: List<ToolFunction>,
  val messages: List<ChatMessage>,
  val generationConfig: GenerationConfig,
)
