package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow combiner for auto-persistence.
 * Takes the file changes, commits and session metadata from the constructor; everything else comes
 * from the combined flows.
 */
internal class AutoPersistenceCombiner(
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
) : FlowCombinerWithResult<PersistedData> {
  // args: review data, suggestion fix states, generation progress, in-progress themes,
  // reviewed item ids, edited fix prompts, comment threads, draft comments.
  override suspend fun FlowCollector<PersistedData>.invoke(args: Array<*>) {
    // The args order must match the order of the combined flows: review data, fix states,
    // generation progress, in-progress themes, reviewed ids, edited prompts, comment threads, draft
    // comments. A mismatch only fails at the casts or surfaces as the wrong value, since the generic
    // casts are unchecked and erased.
    emit(
      PersistedData(
        state.fileChanges,
        args[0] as ChangeReviewData,
        args[1].uncheckedCast(),
        args[2] as ReviewGenerationProgress,
        args[3].uncheckedCast(),
        args[4].uncheckedCast(),
        args[5].uncheckedCast(),
        args[6].uncheckedCast(),
        args[7].uncheckedCast(),
        metadata.sessionId,
        metadata.entryPoint,
        metadata.reviewConversationId,
        metadata.sourceConversationId,
        state.commits,
        metadata.modelId,
      )
    )
  }
}

/** Casts a combined flow value to the type the [PersistedData] parameter expects. */
@Suppress("UNCHECKED_CAST")
private fun <T> Any?.uncheckedCast(): T = this as T
