package com.google.studiobot.datamodel.models

/** How the model should generate: sampling, limits and thinking. Null values leave the model's own defaults. */
data class GenerationConfig(
  val candidateCount: Int? = null,
  val temperature: Float? = null,
  val maxOutputTokens: Int? = null,
  val stopSequences: List<String> = emptyList(),
  val thinkingConfig: ThinkingConfig? = null,
) {
  companion object {
    /** What agents run with: the model's own sampling, with its thoughts included. */
    fun defaultForAgent(): GenerationConfig = GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true))
  }
}

data class ThinkingConfig(val includeThoughts: Boolean = false, val thinkingLevel: String? = null)
