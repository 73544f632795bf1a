/*
 * Gathers review output from the agent's tool calls into a single ChangeReviewData snapshot and
 * pushes it to Callbacks.onUpdate after each change. Summary text and suggestions arrive through
 * dataReceiver, which implements both tool receiver interfaces, and analysis arrives through
 * setAnalysis. State is kept in atomic references and a copy-on-write list. The first accepted
 * text or suggestion reports GENERATING_SUMMARY once, until reset is called.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Accumulates the intermediate state during the agent's review process. */
class ReviewChangesBuilder(
  private val project: Project,
  private val callbacks: Callbacks,
  private val modelDisplayName: String?,
  private val targetFileContents: Map<Path, String> = emptyMap(),
) {
  private val summary = AtomicReference("")
  private val suggestedFixes =
    java.util.concurrent.CopyOnWriteArrayList<ChangeReviewData.SuggestionElement>()
  private val analysisText = AtomicReference<String?>(null)
  private val hasStartedSummary = AtomicBoolean(false)

  val dataReceiver: ChangeReviewToolReceiver =
    object :
      ChangeReviewTextToolHandler.DataReceiver, ChangeReviewSuggestionToolHandler.DataReceiver {
      override fun receiveText(text: String) {
        markGeneratingSummary()
        // Each call replaces the whole summary with the new text; earlier text is not appended to.
        summary.getAndUpdate { text }
        notifyUpdate()
      }

      override fun receiveSuggestion(
        summary: String,
        fixPrompt: String,
        description: String,
        importance: Importance,
        locations: List<ChangeReviewData.CodeLocation>,
      ): String? {
        // Each diff found in the description must apply to targetFileContents. The first diff that
        // fails returns its error, and the suggestion is then not stored and no update is sent.
        val diffs = extractDiffs(description)
        for (diff in diffs) {
          val error = validateDiffApplies(project, targetFileContents, diff)
          if (error != null) {
            return error
          }
        }

        // Only reached after every diff has passed, so rejected suggestions never trigger the
        // summary progress report.
        markGeneratingSummary()
        suggestedFixes.add(
          ChangeReviewData.SuggestionElement(
            id = UUID.randomUUID().toString(),
            summary = summary,
            fixPrompt = fixPrompt,
            description = description,
            importance = importance,
            locations = locations,
          )
        )
        notifyUpdate()
        return null
      }
    }

  fun setProgress(progress: ReviewGenerationProgress) {
    callbacks.onProgress(progress)
  }

  fun setAnalysis(analysis: String) {
    analysisText.getAndUpdate { analysis }
    notifyUpdate()
  }

  /**
   * Returns the latest text passed to receiveText, or an empty string before any has arrived or
   * after reset.
   */
  fun getSummaryText(): String = summary.get()

  private fun notifyUpdate() {
    // Each update copies the suggestion list; themes is always empty and mode is always
    // REVIEW_CHANGES.
    callbacks.onUpdate(
      ChangeReviewData(
        analysis = analysisText.get(),
        summary =
          ChangeReviewData.Summary(description = summary.get(), suggestions = suggestedFixes.toList()),
        themes = listOf(),
        mode = ChangeReviewAgentMode.REVIEW_CHANGES,
        modelDisplayName = modelDisplayName,
      )
    )
  }

  private fun markGeneratingSummary() {
    // compareAndSet lets only one caller switch the flag, so the progress is reported once per
    // reset cycle even if callers overlap.
    if (hasStartedSummary.compareAndSet(false, true)) {
      callbacks.onProgress(ReviewGenerationProgress.GENERATING_SUMMARY())
    }
  }

  /** Resets all internal state. */
  fun reset() {
    // Checked before clearing: resetting an empty builder sends nothing, and otherwise one update
    // with empty data is sent.
    val hadContent = summary.get().isNotEmpty() || analysisText.get() != null || suggestedFixes.isNotEmpty()
    hasStartedSummary.set(false)
    summary.set("")
    analysisText.set(null)
    suggestedFixes.clear()
    if (hadContent) {
      notifyUpdate()
    }
  }

  /** Callbacks for review state changes. */
  interface Callbacks {
    fun onUpdate(data: ChangeReviewData)

    fun onProgress(progress: ReviewGenerationProgress)
  }
}
