// Stand-in for the IDE's prompt type (com.android.tools.idea.studiobot.prompts.Prompt): messages made of
// text and code chunks, and context messages that carry files.
package com.android.tools.idea.studiobot.prompts

import com.intellij.openapi.vfs.VirtualFile

class Prompt(val messages: List<Message>) {
  sealed class Message(val chunks: List<Chunk>)

  class SystemMessage(chunks: List<Chunk>) : Message(chunks)

  class UserMessage(chunks: List<Chunk>) : Message(chunks)

  class ModelMessage(chunks: List<Chunk>) : Message(chunks)

  /** Context for the query: text chunks and the files they are about. */
  class ContextMessage(chunks: List<Chunk>, val files: List<ContextFile>) : Message(chunks)

  sealed class Chunk

  class TextChunk(val text: String) : Chunk()

  class CodeChunk(val text: String, val language: String? = null) : Chunk()

  /** A file of the context, with its text if it could be read. */
  class ContextFile(val virtualFile: VirtualFile, val fileText: String?)
}
