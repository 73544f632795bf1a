/*
 * Carries comment threads to the review conversation and merges the agent's edits back into the
 * review. The prompt lists each thread's anchors and comments; the answer is the last non-blank
 * model response added during this turn. The receiver interface is where thread replies and edited
 * text blocks and suggestions are delivered, and the mutator applies such edits to a review by id,
 * returning new data rather than changing the old.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.agent.tools.ThreadResponse
import com.google.tools.aiplugin.editor.changereview.harness.submitAndRecordStats
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData

/** A changed text block ([id]: a text element of a theme) of the review. */
data class DocumentSectionItem(val id: String, val text: String)

/** A new or changed fix suggestion of the review. */
data class DocumentSuggestionItem(val suggestion: ChangeReviewData.SuggestionElement)

/** Where the answers to a turn of comment threads go. */
interface ThreadDataReceiver : ChangeReviewToolReceiver {
  /**
   * Combined by OR with the caller's flag to choose the wording of the prompt.
   */
  fun reviewsUncommittedChanges(): Boolean

  fun threadContext(): List<CommentThread>

  fun onThreadResponses(responses: List<ThreadResponse>)

  fun onSectionUpdates(updates: List<DocumentSectionItem>)

  fun onSuggestionUpdates(updates: List<DocumentSuggestionItem>)
}

/** Applies the agent's changes of text blocks and suggestions to the review. */
object ChangeReviewDocumentMutator {
  fun updateDocumentSections(data: ChangeReviewData, updates: List<DocumentSectionItem>): ChangeReviewData {
    // Empty updates return the same instance.
    if (updates.isEmpty()) return data
    // With repeated ids the last update wins.
    val byId = updates.associateBy { it.id }
    return data.copy(
      themes =
        data.themes.map { theme ->
          theme.copy(
            snippetElements =
              theme.snippetElements.map { element ->
                val update = byId[element.id]
                // Only text elements change; other elements that share an id are left alone, and
                // update ids that match nothing are ignored.
                if (element is ChangeReviewData.ThemeSnippetTextElement && update != null) element.copy(text = update.text) else element
              }
          )
        }
    )
  }

  fun updateDocumentSuggestions(data: ChangeReviewData, updates: List<DocumentSuggestionItem>): ChangeReviewData {
    // Without a summary, updates are dropped.
    val summary = data.summary ?: return data
    if (updates.isEmpty()) return data
    val byId = updates.associate { it.suggestion.id to it.suggestion }
    val kept = summary.suggestions.map { byId[it.id] ?: it }
    val added = updates.map { it.suggestion }.filter { new -> summary.suggestions.none { it.id == new.id } }
    // Matching suggestions are replaced in place and new ones appended in update order. For
    // example, [a, b] with updates [b', c] becomes [a, b', c].
    return data.copy(summary = summary.copy(suggestions = kept + added))
  }
}

/** Asks the review conversation about comment threads. */
object ChangeReviewCommentAgent {
  /** Sends the threads of [dataReceiver] to [conversation]; returns the agent's answer text, or null if it gave none. */
  suspend fun respondToComments(
    dataReceiver: ThreadDataReceiver,
    threads: List<CommentThread>,
    isUncommitted: Boolean,
    conversation: Conversation,
  ): String? {
    // Counting the response steps beforehand lets only those added by this turn be considered.
    val before = responses(conversation).size
    conversation.submitAndRecordStats(buildPrompt(threads, isUncommitted || dataReceiver.reviewsUncommittedChanges()))
    // Blank or missing texts are skipped; with no new text the result is null.
    return responses(conversation).drop(before).mapNotNull { it.text?.takeIf(String::isNotBlank) }.lastOrNull()
  }

  private fun responses(conversation: Conversation) =
    conversation.state.value.trajectory.steps.filterIsInstance<ModelResponseStep>()

  private fun buildPrompt(threads: List<CommentThread>, isUncommitted: Boolean): String = buildString {
    // The first line tells the model whether the reviewed changes are committed or uncommitted.
    appendLine("Reply to the following comments on your review of the ${if (isUncommitted) "uncommitted" else "committed"} changes.")
    for (thread in threads) {
      appendLine()
      appendLine("### Thread ${thread.id}")
      for (anchor in thread.anchors) {
        anchor.filePath?.let { appendLine("File: $it" + (anchor.lineRange?.let { r -> ", lines ${r.first}-${r.last}" } ?: "")) }
        anchor.quotedSnippet?.let { appendLine("Quoted: \"$it\"") }
        // The hunk is trimmed at its end so the closing fence sits on the next line.
        anchor.diffHunk?.let { appendLine("```diff").append(it.trimEnd()).appendLine().appendLine("```") }
      }
      // Each comment is written as the author name in lower case, a colon and the text.
      for (comment in thread.comments) appendLine("${comment.author.name.lowercase()}: ${comment.text}")
    }
  }
}
