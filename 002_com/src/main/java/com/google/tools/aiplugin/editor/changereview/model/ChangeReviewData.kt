/*
 * Models the outcome of a change review: optional analysis text, a summary with suggestions, and
 * themes made of text and diff-chunk snippets, along with the agent mode and the model's display
 * name. The companion builds fixed results for two cases: nothing to review, or every change
 * excluded. Both excluded-changes paths share one theme builder. Each theme and snippet built
 * there gets a fresh random UUID, so two builds from the same input never share ids.
 */
package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import java.util.UUID
import kotlin.io.path.invariantSeparatorsPathString

data class ChangeReviewData(
  val analysis: String?,
  val summary: Summary?,
  val themes: List<Theme>,
  val mode: ChangeReviewAgentMode,
  val modelDisplayName: String?,
) {
  data class Summary(
    val description: String,
    val suggestions: List<SuggestionElement> = emptyList(),
  )

  data class Theme(
    val id: String,
    val title: String,
    val snippetElements: List<ThemeSnippetElement>,
    val importance: Importance,
  )

  /**
   * Both line numbers default to null, so a location may name only a file.
   */
  @kotlinx.serialization.Serializable
  data class CodeLocation(
    @param:ToolArgument(description = "The absolute file path where the root issue or problem is located.")
    val filePath: String,

    @param:ToolArgument(description = "Optional starting line number of the problem in the file.")
    val startLine: Int? = null,

    @param:ToolArgument(description = "Optional ending line number (inclusive) of the problem in the file.")
    val endLine: Int? = null,
  )

  data class SuggestionElement(
    val id: String,
    val summary: String,
    val fixPrompt: String,
    val description: String,
    val importance: Importance,
    val locations: List<CodeLocation> = emptyList(),
  )

  sealed interface ThemeSnippetElement {
    val id: String
  }

  data class ThemeSnippetTextElement(override val id: String, val text: String) : ThemeSnippetElement

  /**
   * fileChange defaults to null; among the builders shown, only the excluded-changes theme sets
   * it.
   */
  data class ThemeSnippetCodeElement(
    override val id: String,
    val chunk: DiffChunk,
    val path: String,
    val importance: Importance,
    val fileChange: FileChange? = null,
  ) : ThemeSnippetElement

  companion object {
    /**
     * Themes stay empty, and analysis and model name stay null; only the summary carries the
     * localized no-changes message.
     */
    fun buildNoChangesToReview(mode: ChangeReviewAgentMode): ChangeReviewData {
      return ChangeReviewData(
        analysis = null,
        summary = Summary(
          description = ChangeReviewBundle.message("change.review.data.no.changes.summary")
        ),
        themes = emptyList(),
        mode = mode,
        modelDisplayName = null,
      )
    }

    /**
     * The result holds exactly one theme, which lists the excluded changes; the summary explains
     * that every change was left out.
     */
    fun buildAllChangesExcludedData(excludedChanges: List<FileChange>, mode: ChangeReviewAgentMode): ChangeReviewData {
      return ChangeReviewData(
        analysis = null,
        summary = Summary(
          description = ChangeReviewBundle.message("change.review.data.all.changes.excluded.summary")
        ),
        themes = listOf(
          buildExcludedChangesTheme(excludedChanges)
        ),
        mode = mode,
        modelDisplayName = null,
      )
    }

    /**
     * The theme opens with one explanatory text element, then adds one code element per diff chunk
     * of each change, in input order. For example, two changes with 3 and 1 chunks yield 1 + 4 = 5
     * elements, and an empty list yields only the text element. Paths use forward slashes on every
     * platform. The theme is MODERATE while each code element is MAJOR.
     */
    fun buildExcludedChangesTheme(excludedChanges: List<FileChange>): Theme {
      return Theme(
        id = UUID.randomUUID().toString(),
        title = ChangeReviewBundle.message("change.review.data.excluded.changes.theme.title"),
        importance = Importance.MODERATE,
        snippetElements = listOf(
          ThemeSnippetTextElement(
            id = UUID.randomUUID().toString(),
            text = ChangeReviewBundle.message("change.review.data.excluded.changes.theme.snippet.text")
          ),
        ) + excludedChanges.flatMap { change ->
          change.diffInfo.chunks.map { chunk ->
            ThemeSnippetCodeElement(
              id = UUID.randomUUID().toString(),
              chunk = chunk,
              path = change.path.invariantSeparatorsPathString,
              importance = Importance.MAJOR,
              fileChange = change,
            )
          }
        }
      )
    }
  }
}
