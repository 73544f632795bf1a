/*
 * Groups the options for generating a reply: sampling, length limits, stop sequences, thinking,
 * web search and an optional use case tag.
 */
package com.google.studiobot.datamodel.models

/** How the model should generate: sampling, limits and thinking. Null values leave the model's own defaults. */
data class GenerationConfig(
  val candidateCount: Int? = null,
  val temperature: Float? = null,
  val maxOutputTokens: Int? = null,
  val stopSequences: List<String> = emptyList(),
  val thinkingConfig: ThinkingConfig? = null,
  val enableWebSearch: Boolean? = null,
  val useCase: UseCase? = null,
) {
  /**
   * defaultForAgent sets only includeThoughts to true. Every other field stays null, stopSequences
   * stays empty, and thinkingLevel is left to the model.
   */
  companion object {
    /** What agents run with: the model's own sampling, with its thoughts included. */
    fun defaultForAgent(): GenerationConfig = GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true))
  }
}

/** [thinkingLevel] is one of the model's [ThinkingLevel] ids; null leaves the model's own. */
data class ThinkingConfig(val includeThoughts: Boolean? = null, val thinkingLevel: String? = null)

/** A level of thinking a model offers. */
data class ThinkingLevel(val id: String, val displayName: String)

/** What a request is for, where it is not the chat. */
enum class UseCase(val id: String) { NEXT_EDIT_PREDICTION("next_edit_prediction") }
