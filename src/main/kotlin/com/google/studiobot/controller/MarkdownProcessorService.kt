/*
 * A per-project service that parses markdown text into Jewel markdown blocks, using one processor.
 */
package com.google.studiobot.controller

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/** Parses markdown, such as a tool's result, into the blocks that the chat draws. */
@Service(Service.Level.PROJECT)
class MarkdownProcessorService {
  /**
   * One processor per project, reused for every parse.
   */
  private val processor = MarkdownProcessor()

  /** Markdown parsed into its [blocks]. */
  class Parsed(val blocks: List<MarkdownBlock>)

  /**
   * Parses the whole document on each call. Results are not cached.
   */
  fun parse(markdown: String): Parsed = Parsed(processor.processMarkdownDocument(markdown))

  companion object {
    fun getInstance(project: Project): MarkdownProcessorService = project.service()
  }
}
