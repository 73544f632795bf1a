/*
 * Times a review session from start() until its generation progress first reaches a terminal
 * value, then reports one session event with those times, the review's sizes and its outcome. The
 * moment the progress first shows the summary step splits the total into analysis and summary
 * time. All reads of the state happen in a coroutine of the given scope, so no event is sent if
 * that scope is cancelled first.
 */
package com.google.tools.aiplugin.editor.changereview.analytics

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.MetricsReporter
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Reports a review session once its generation ends: its times (analysis until the summary began, then the summary), sizes and outcome. */
internal class ChangeReviewSessionTracker(
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
  private val coroutineScope: CoroutineScope,
  private val modelId: ModelId,
) {
  fun start() {
    // Monotonic, so changes to the wall clock can't make durations negative or too long.
    val started = TimeSource.Monotonic.markNow()
    var summaryStarted: Duration? = null
    coroutineScope.launch {
      // first() stops collecting at the first terminal progress and returns it; the predicate also
      // records the first time GENERATING_SUMMARY is seen.
      val end =
        state.generationProgress.first { progress ->
          if (progress is ReviewGenerationProgress.GENERATING_SUMMARY && summaryStarted == null) summaryStarted = started.elapsedNow()
          progress.isTerminal()
        }
      val total = started.elapsedNow()
      // With no summary step the whole run counts as analysis and the summary time is zero. For
      // example, summary at 40 s and end at 55 s give analysis 40 s and summary 15 s.
      val analysis = summaryStarted ?: total
      // Sizes and suggestion count are read when the session ends; only COMPLETE counts as
      // completed, and any other terminal progress is reported as failed.
      MetricsReporter.getInstance()
        .logChangeReviewEvent(
          ChangeReviewEvent.Session(
            sessionId = metadata.sessionId,
            entryPoint = metadata.entryPoint,
            modelId = modelId.toString(),
            status = if (end == ReviewGenerationProgress.COMPLETE) ChangeReviewEvent.Status.COMPLETED else ChangeReviewEvent.Status.FAILED,
            totalDuration = total,
            analysisDuration = analysis,
            summaryDuration = total - analysis,
            fileCount = state.fileChanges.size,
            chunkCount = state.fileChanges.sumOf { it.diffInfo.chunks.size },
            generatedSuggestionCount = state.changeReviewData.value?.summary?.suggestions?.size ?: 0,
            customInstructionsEnabled = ChangeReviewSettings.getInstance().customInstructionsEnabled.value,
            agentInfo = null,
          )
        )
    }
  }
}
