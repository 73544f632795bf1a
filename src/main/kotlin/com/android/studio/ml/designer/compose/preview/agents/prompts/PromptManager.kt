/*
 * Loads each agent prompt by name from the classpath resource /prompts/NAME.md on its first
 * request, and keeps the trimmed text in a concurrent map held by the one shared instance.
 */
package com.android.studio.ml.designer.compose.preview.agents.prompts

import java.util.concurrent.ConcurrentHashMap

/** The agents' prompt texts, read once each from the resource files /prompts/NAME.md. */
class PromptManager private constructor() {
  private val prompts = ConcurrentHashMap<String, String>()

  fun getPrompt(name: String): String =
    prompts.getOrPut(name) {
      // If the resource is missing this throws and nothing is stored, so a later call for the same
      // name looks again.
      val stream = PromptManager::class.java.getResourceAsStream("/prompts/$name.md") ?: throw IllegalArgumentException("No prompt $name")
      stream.use { it.readBytes().decodeToString().trim() }
    }

  companion object {
    private val instance = PromptManager()

    fun getInstance(): PromptManager = instance
  }
}
