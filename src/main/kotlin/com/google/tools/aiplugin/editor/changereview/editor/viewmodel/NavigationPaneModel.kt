/*
 * Display models for the review's navigation pane and suggestion cards. There is one GroupEntry
 * per theme, holding its CodeEntry rows, and each row is identified by its id. Several read-only
 * properties are second names for stored fields. Renaming or recomputing a field therefore changes
 * every name that reads it. ThemeSnippetRun and ReviewSubgroup group a theme's elements for
 * layout.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance

/** The rows of the review's navigation pane: one group per theme, with its code entries. */
sealed interface NavigationPaneModel {
  val id: String

  data class GroupEntry(
    override val id: String,
    val title: String,
    val codeItems: List<CodeEntry>,
    val importance: Importance,
  ) : NavigationPaneModel

  /** A run of code snippets of one file; [chunkIds] are the snippets' ids, which the selection and "reviewed" use. */
  data class CodeEntry(
    override val id: String,
    val fileName: String,
    val lineNumber: String?,
    val lineStartForNavigation: Int?,
    val isNewFile: Boolean = false,
    val isDeleted: Boolean = false,
    val addedLineCount: Int = 0,
    val deletedLineCount: Int = 0,
    val isSameFileAsPrevious: Boolean = false,
    val isFirstOfSameFile: Boolean = false,
    val totalFileAddedLines: Int = 0,
    val totalFileDeletedLines: Int = 0,
    val fileGroupKey: String? = null,
    val childSuggestionIds: List<String> = listOf(id),
    val groupChunkIds: List<String> = childSuggestionIds,
  ) : NavigationPaneModel {
    /**
     * childSuggestionIds defaults to a list holding only the entry's own id, and groupChunkIds
     * defaults to childSuggestionIds. An entry built with only an id therefore has chunkIds equal
     * to listOf(id).
     */
    val chunkIds: List<String>
      get() = childSuggestionIds

    // The names the navigation pane reads.
    val displayName: String get() = fileName
    /**
     * lineNumber is the text that is shown, while this is the number navigation uses. Either one
     * may be null on its own.
     */
    val startLine: Int? get() = lineStartForNavigation
    val isDeletion: Boolean get() = isDeleted
    /**
     * addedLines and addedCount read the same count, as do deletedLines and deletedCount.
     */
    val addedLines: Int get() = addedLineCount
    val deletedLines: Int get() = deletedLineCount
    val addedCount: Int get() = addedLineCount
    val deletedCount: Int get() = deletedLineCount
  }
}

/** A code entry of a group, as the collapsed code diffs are keyed. */
data class GroupAndElementId(val groupId: String, val elementId: String)

/** A suggestion as its card shows it. */
data class SuggestionModel(
  val id: String,
  val summary: String,
  val fixPrompt: String,
  val sectionHeader: String,
  val importance: Importance,
  val locations: List<ChangeReviewData.CodeLocation>,
) {
  val description: String get() = sectionHeader
}

/** Where a suggestion's link goes ([location], `path#Lstart-Lend`) and its [label]. */
data class NavigationLocation(val label: String, val location: String, val filePaths: List<String>) {
  /**
   * Returns filePaths as given, with no de-duplication here.
   */
  val distinctFiles: List<String> get() = filePaths
  val navigationLocation: String get() = location
}

/** A theme's snippets in order: a text alone, or a run of adjacent code snippets of one file. */
sealed interface ThemeSnippetRun {
  data class Text(val element: ChangeReviewData.ThemeSnippetTextElement) : ThemeSnippetRun

  data class CodeRun(val elements: List<ChangeReviewData.ThemeSnippetCodeElement>) : ThemeSnippetRun
}

/** Texts and the code that follows them in a theme's content. */
data class ReviewSubgroup(val textElements: List<ContentPaneModel>, val codeElements: List<ContentPaneModel.Code>)
