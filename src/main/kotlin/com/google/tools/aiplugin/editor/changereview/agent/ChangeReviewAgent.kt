/*
 * Runs a review for one session file and writes it into the session's state, which it borrows from
 * ChangeReviewStoreManager for the length of the run. Changes excluded from AI never reach the
 * model. The rest go to ReviewChanges, whose builder callbacks push each new review and progress
 * step into the state as it grows. Progress moves from INITIAL_ANALYSIS to COMPLETE, or to
 * COMPLETE_WITH_ERROR on failure or cancellation.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.tools.aiplugin.editor.changereview.agent.tools.ReviewChangesBuilder
import com.google.tools.aiplugin.editor.changereview.harness.ReviewChanges
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinatorContext
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewStoreManager
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CancellationException

/** The review agent: reviews the changes of a review file's session in its conversation and records the result in the session's store. */
class ChangeReviewAgent(private val project: Project) {
  /**
   * Reviews the changes of the session kept in [file] with model [modelId] in [conversation]; the
   * review ends COMPLETE, or COMPLETE_WITH_ERROR when the model fails. With no changes, or only
   * changes of files excluded from AI, the session gets a summary that says so and no model runs.
   */
  suspend fun runReviewChanges(
    file: VirtualFile,
    targetFileContents: Map<Path, String>,
    modelId: ModelId,
    conversation: Conversation,
    coordinatorContext: ChangeReviewCoordinatorContext,
  ) {
    val manager = ChangeReviewStoreManager.getInstance(project)
    // Every acquire is paired with the release in finally, which runs on success, early return,
    // failure and cancellation.
    val store = manager.acquire(file)
    try {
      // Without state there is nothing to review; the return still releases the store but sets no
      // progress.
      val state = store.getState() ?: return
      val mode = ChangeReviewAgentMode.REVIEW_CHANGES
      val excludeService = AiExcludeService.getInstance(project)
      // Example: three changes with one excluded give one excluded and two included, and only the
      // included two go to the model.
      val (excluded, included) = state.fileChanges.partition { excludeService.isFileExcluded(it.path) }
      when {
        // These two cases write a fixed review and fall through to COMPLETE.
        state.fileChanges.isEmpty() -> state.setChangeReviewData { ChangeReviewData.buildNoChangesToReview(mode) }
        included.isEmpty() -> state.setChangeReviewData { ChangeReviewData.buildAllChangesExcludedData(excluded, mode) }
        else -> {
          val excludedTheme = excluded.takeIf { it.isNotEmpty() }?.let { ChangeReviewData.buildExcludedChangesTheme(it) }
          val builder =
            ReviewChangesBuilder(
              project,
              object : ReviewChangesBuilder.Callbacks {
                // Each update replaces the whole review, so the theme of excluded files is
                // appended again every time. listOfNotNull drops that theme when nothing is
                // excluded.
                override fun onUpdate(data: ChangeReviewData) = state.setChangeReviewData { data.copy(themes = data.themes + listOfNotNull(excludedTheme)) }

                override fun onProgress(progress: ReviewGenerationProgress) = state.setGenerationProgress(progress)
              },
              ModelApiProvider.findModel(modelId)?.config?.modelDisplayName,
              targetFileContents,
            )
          state.setGenerationProgress(ReviewGenerationProgress.INITIAL_ANALYSIS())
          try {
            ReviewChanges(project, included, targetFileContents, modelId, builder, reviewConversation = conversation, coordinatorContext = coordinatorContext)
              .generateReviewReport()
          } catch (e: CancellationException) {
            // Cancellation is recorded, then rethrown so the coroutine stays cancelled.
            state.setGenerationProgress(ReviewGenerationProgress.COMPLETE_WITH_ERROR("Cancelled"))
            throw e
          } catch (e: Exception) {
            LOG.warn("Change review failed", e)
            // Other failures are logged and recorded with their message. The return skips
            // COMPLETE, so the error stays.
            state.setGenerationProgress(ReviewGenerationProgress.COMPLETE_WITH_ERROR(e.message))
            return
          }
        }
      }
      state.setGenerationProgress(ReviewGenerationProgress.COMPLETE)
    } finally {
      manager.release(store)
    }
  }

  /** The guided walkthrough of a review's themes: the plug-in holds no prompt for it, and nothing starts it. */
  suspend fun runGuidedWalkthrough(file: VirtualFile, modelId: ModelId): Unit =
    throw UnsupportedOperationException("The guided walkthrough has no prompt")

  private companion object {
    val LOG = Logger.getInstance(ChangeReviewAgent::class.java)
  }
}
