/*
 * Exposes one change-review session's state to the editor UI as derived StateFlows and runs the
 * editor's actions as coroutines in the given scope. Most flows are mapped from
 * state.changeReviewData with mapStateIn, and isGuidedWalkthroughRunnable combines analysis
 * presence with generation progress. The navigation and comment controllers are registered as
 * children of this view model, which registers itself under parentDisposable, so disposing the
 * parent disposes them too. The actions open the review conversation or start a guided
 * walkthrough.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.getId
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgent
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.flow.mapStateIn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the change review editor, handling UI state and contextual actions.
 */
@StabilityInferred(parameters = 0)
class ChangeReviewViewModel(
  val project: Project,
  val virtualFile: VirtualFile,
  val state: ChangeReviewState,
  val parentDisposable: Disposable,
  val scope: CoroutineScope,
  private val metadata: SessionMetadata,
) : Disposable {
  override fun dispose() {}

  val fileChanges: List<FileChange> = state.fileChanges

  /**
   * True only when analysis text exists and has non-whitespace characters; null review data counts
   * as no analysis.
   */
  val hasAnalysis: StateFlow<Boolean> =
    state.changeReviewData.mapStateIn(scope) { data -> !data?.analysis.isNullOrBlank() }

  val generationProgress: StateFlow<ReviewGenerationProgress> = state.generationProgress

  /**
   * All three conditions must hold. For example, a COMPLETE review with blank analysis stays
   * false. fileChanges is a plain list read once, so only the two flows trigger recomputation.
   */
  val isGuidedWalkthroughRunnable: StateFlow<Boolean> =
    combineStateIn(scope, hasAnalysis, generationProgress) { hasAnalysis, progress ->
      fileChanges.isNotEmpty() &&
        hasAnalysis &&
        progress == ReviewGenerationProgress.COMPLETE
    }

  val reviewDescription: StateFlow<String?> =
    state.changeReviewData.mapStateIn(scope) { result -> result?.summary?.description }

  val modelDisplayName: StateFlow<String?> =
    state.changeReviewData.mapStateIn(scope) { result -> result?.modelDisplayName }

  val navigationController =
    ChangeReviewNavigationController(state, scope).apply {
      // Ties the controller's lifetime to this view model.
      Disposer.register(this@ChangeReviewViewModel, this)
    }

  val autoCollapseDiffChunksThreshold: StateFlow<Importance> =
    ChangeReviewSettings.getInstance().autoCollapseDiffChunksThreshold

  val fixController =
    ChangeReviewFixController(project, state, metadata, scope)

  val commentController =
    ChangeReviewCommentController(project, state, metadata, scope).apply {
      Disposer.register(this@ChangeReviewViewModel, this)
    }

  init {
    // Runs after the initializers above, so the child controllers are already registered before
    // this view model joins parentDisposable.
    Disposer.register(parentDisposable, this)
  }

  /**
   * Falls back to REVIEW_CHANGES while no review data exists.
   */
  val mode: StateFlow<ChangeReviewAgentMode> =
    state.changeReviewData.mapStateIn(scope) { data -> data?.mode ?: ChangeReviewAgentMode.REVIEW_CHANGES }

  /**
   * Computed once from metadata, using the same blank check that makes showReviewConversation
   * return early.
   */
  val canShowReviewConversation: Boolean = metadata.reviewConversationId.isNotBlank()

  fun showReviewConversation() {
    val conversationId = metadata.reviewConversationId
    if (conversationId.isBlank()) return

    scope.launch {
      try {
        ChatInteractionService.getInstance(project).openConversationInToolWindow(conversationId)
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        logger<CoroutineScope>().warn("Failed to show conversation in tool window", t)
      }
    }
  }

  fun triggerGuidedWalkthrough() {
    scope.launch {
      // Resolves the model recorded for this session. A null result ends the coroutine with a
      // warning and starts no walkthrough.
      val model =
        ChangeReviewModelSelector.getInstance(project).getModelWithNotification(metadata.modelId)
      if (model == null) {
        logger<CoroutineScope>().warn("Model selection returned null for change review")
        return@launch
      }

      // A new agent is created on each call and runs the walkthrough for this editor's file with
      // the selected model's id.
      val changeReviewAgent = ChangeReviewAgent(project)
      changeReviewAgent.runGuidedWalkthrough(virtualFile, model.config.getId())
    }
  }
}
