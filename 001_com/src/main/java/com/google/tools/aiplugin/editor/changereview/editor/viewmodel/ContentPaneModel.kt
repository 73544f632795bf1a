/*
 * Models the panes of a review editor as one sealed interface with three data-class variants:
 * plain text, a suggestion with a fix prompt and code locations, and a code pane holding diff
 * chunks for one file. Every variant carries an id and its comment threads.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.tools.diff.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.isPureImportAddition
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance

/**
 * Sealed, so a `when` over the three variants can be exhaustive without an else branch.
 */
sealed interface ContentPaneModel {
  val id: String
  val commentThreads: List<CommentThread>

  data class Text(
    override val id: String,
    val content: String,
    override val commentThreads: List<CommentThread> = emptyList(),
  ) : ContentPaneModel

  data class Suggestion(
    override val id: String,
    val summary: String,
    val fixPrompt: String,
    val description: String,
    val locations: List<ChangeReviewData.CodeLocation> = emptyList(),
    override val commentThreads: List<CommentThread> = emptyList(),
  ) : ContentPaneModel

  /**
   * When no `chunkIds` are given, it defaults to a one-element list holding this pane's own `id`.
   */
  data class Code(
    override val id: String,
    val fileName: String,
    val filePath: String,
    val content: String,
    val lineNumber: Int,
    val isReviewed: Boolean,
    val chunks: List<DiffChunk>,
    val importance: Importance,
    val fileChange: FileChange?,
    override val commentThreads: List<CommentThread> = emptyList(),
    val chunkIds: List<String> = listOf(id),
  ) : ContentPaneModel {
    /**
     * An empty chunk list returns false, so a pane with no diff chunks never counts as
     * imports-only. Otherwise the result is true only when every chunk is a pure import addition.
     */
    fun isInsertedImportsOnly(): Boolean =
      chunks.isNotEmpty() && chunks.all { it.isPureImportAddition() }
  }
}
