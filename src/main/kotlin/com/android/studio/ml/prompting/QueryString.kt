package com.android.studio.ml.prompting

import com.android.tools.idea.studiobot.prompts.Prompt

/** The text a message gives the model: its chunks, one after another. */
fun queryString(message: Prompt.Message): String = message.chunks.joinToString("\n") { queryString(it) }

/** The text a chunk gives the model: text as it is, code in a fenced block. */
fun queryString(chunk: Prompt.Chunk): String =
  when (chunk) {
    is Prompt.TextChunk -> chunk.text
    is Prompt.CodeChunk -> "```${chunk.language.orEmpty()}\n${chunk.text}\n```"
  }
