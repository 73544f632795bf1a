/*
 * Converts a StudioBot prompt and its attachments into agent SDK inputs. Text from system
 * messages, context messages and the last user message is merged into one block. If that block has
 * content, it replaces the domain instructions of a custom agent that uses the default tool list.
 * Otherwise a generic agent is returned.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations

/**
 * Bridge to convert StudioBot models into SDK models.
 */
object BotToolWindowV2Bridge {

  fun convertToAgentConfig(initialPrompt: Prompt?, displayText: String): AgentConfiguration {
    val systemInstructions = initialPrompt?.messages?.filterIsInstance<Prompt.SystemMessage>()?.joinToString("\n") { queryString(it) } ?: ""

    // Extra context from the last UserMessage, leaving out code chunks and the displayed text
    val userMessage = initialPrompt?.messages?.filterIsInstance<Prompt.UserMessage>()?.lastOrNull()
    // Code chunks are always dropped. A text chunk is dropped when the display text starts with
    // its trimmed text. For example, the chunk " foo " is skipped when the display text is "foo
    // bar".
    val extraUserContext = userMessage?.chunks?.filter { chunk ->
      when (chunk) {
        is Prompt.CodeChunk -> false
        is Prompt.TextChunk -> !displayText.startsWith(chunk.text.trim()) // skip if text is just the UI selection display text
        else -> true
      }
    }?.mapNotNull { queryString(it) }?.joinToString("\n") ?: ""

    val contextInstructions = initialPrompt?.messages?.filterIsInstance<Prompt.ContextMessage>()?.joinToString("\n") { msg ->
      val chunkText = queryString(msg)
      // Each file is rendered as its path followed by its content, or "(not available)" when no
      // text is loaded.
      val filesText = msg.files.joinToString("\n") { file ->
        "File: ${file.virtualFile.path}\nContent:\n${file.fileText ?: "(not available)"}"
      }
      if (chunkText.isNotBlank()) {
        "$chunkText\n$filesText"
      } else {
        filesText
      }
    } ?: ""

    // Blank sections are removed before joining, so no empty paragraphs appear. The order is
    // system, then context, then user text.
    val combinedContext = listOf(systemInstructions, contextInstructions, extraUserContext)
      .filter { it.isNotBlank() }
      .joinToString("\n\n")

    return if (combinedContext.isNotBlank()) {
      AgentConfigurations.customAgent(
        getSystemMessageParts = com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder.build {
          replace(com.google.studiobot.agentsdk.prompt.PromptSectionType.DOMAIN_INSTRUCTIONS, combinedContext)
        },
        toolSetIds = com.google.studiobot.datamodel.tools.ToolSetId.defaultAgentToolList,
      )
    } else {
      AgentConfigurations.genericAgent()
    }
  }

  /**
   * Each attachment maps to one blob, keeping its order. The MIME type is passed as a string.
   */
  fun convertToInMemoryBlobs(attachments: List<com.android.tools.idea.studiobot.Blob>): List<com.google.studiobot.ui.api.InMemoryBlob> {
    return attachments.map { blob ->
      com.google.studiobot.ui.api.InMemoryBlob(
        data = blob.data,
        mimeType = blob.mimeType.toString()
      )
    }
  }
}
