/*
 * Sends the chosen review suggestions as one prompt to an existing review conversation, then
 * records the outcome. `runAgent` starts a timer, lets `applyFixSuggestions` look up the
 * conversation, build the text through `buildFixPrompt` and submit it, and passes the resulting
 * sent and failed counts to `logSuggestedFixes`. `ChangeReviewState` is the shared state:
 * per-suggestion fix states are written to it and user-edited prompts are read from it.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.MetricsReporter
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.harness.submitAndRecordStats
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Sends suggestion fixes to the agent of the review conversation.
 */
class FixSuggestionAgent(
  val project: Project,
  val state: ChangeReviewState,
  val metadata: SessionMetadata,
  val suggestions: List<ChangeReviewData.SuggestionElement>,
) {
  /**
   * Submits the fix prompts to the review conversation.
   */
  suspend fun runAgent() {
    // The mark is taken before the conversation lookup, so the logged duration covers lookup,
    // submission and the notifications.
    val startTimeMark = TimeSource.Monotonic.markNow()
    val (sentCount, failedCount) = applyFixSuggestions()
    logSuggestedFixes(startTimeMark, sentCount, failedCount)
  }

  /**
   * Returns (sent, failed) counts, and the outcome is all or nothing: either (size, 0) or (0,
   * size). An empty list gives (0, 0) without touching state or showing a notification.
   */
  private suspend fun applyFixSuggestions(): Pair<Int, Int> {
    if (suggestions.isEmpty()) {
      return 0 to 0
    }

    // Get the review conversation
    val conversationManager = ConversationManager.getInstance(project)
    val conversation = conversationManager.getConversation(metadata.reviewConversationId)

    // With no conversation, every suggestion is marked FAILED, a warning is shown and no prompt is
    // built.
    if (conversation == null) {
      thisLogger().warn("Failed to find review conversation with ID ${metadata.reviewConversationId}")
      // Mark all as failed if we couldn't find the conversation
      state.updateFixState(suggestions.map { it.id }, FixState.FAILED)

      // Show error notification
      NotificationGroupManager.getInstance()
        .getNotificationGroup("Change Review")
        .createNotification(
          ChangeReviewBundle.message("change.review.notification.title"),
          ChangeReviewBundle.message("change.review.suggestions.fix.error"),
          NotificationType.WARNING,
        )
        .notify(project)

      return 0 to suggestions.size
    }

    // Build the fix prompt. Use edited prompt if available, otherwise use original.
    val promptToSend = buildFixPrompt()

    // Submit the prompt to the agent
    return try {
      // Inside the coordinator block the suggestions are marked SENT_TO_AGENT and the confirmation
      // is shown before the prompt is submitted. If submission throws, the catch below overwrites
      // the states with FAILED.
      ChangeReviewCoordinator.getInstance(project).runInConversation(conversation) {
        // Mark suggestions as sent
        state.updateFixState(suggestions.map { it.id }, FixState.SENT_TO_AGENT)

        // Show confirmation notification
        NotificationGroupManager.getInstance()
          .getNotificationGroup("Change Review")
          .createNotification(
            ChangeReviewBundle.message("change.review.notification.title"),
            ChangeReviewBundle.message("change.review.suggestions.fix.sent", suggestions.size),
            NotificationType.INFORMATION,
          )
          .notify(project)

        conversation.submitAndRecordStats(promptToSend)
      }
      suggestions.size to 0
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      thisLogger().warn("Failed to submit fix suggestions to agent", e)
      state.updateFixState(suggestions.map { it.id }, FixState.FAILED)

      // Show error notification
      NotificationGroupManager.getInstance()
        .getNotificationGroup("Change Review")
        .createNotification(
          ChangeReviewBundle.message("change.review.notification.title"),
          ChangeReviewBundle.message("change.review.suggestions.fix.error"),
          NotificationType.WARNING,
        )
        .notify(project)

      0 to suggestions.size
    }
  }

  private fun buildFixPrompt(): String {
    // A single suggestion is sent as its edited prompt, or its original prompt if unedited, with
    // no header and no trimming.
    if (suggestions.size == 1) {
      val suggestion = suggestions.first()
      return state.editedFixPrompts.value[suggestion.id] ?: suggestion.fixPrompt
    }

    // With several suggestions, one combined prompt is sent, numbered from 1. For two suggestions
    // it has a header line, then a blank line, "### Fix 1: <summary>", the trimmed prompt, and the
    // same again for Fix 2.
    return buildString {
      appendLine("Please apply the following ${suggestions.size} fixes:")
      suggestions.forEachIndexed { index, suggestion ->
        val prompt = state.editedFixPrompts.value[suggestion.id] ?: suggestion.fixPrompt
        appendLine()
        appendLine("### Fix ${index + 1}: ${suggestion.summary}")
        appendLine(prompt.trim())
      }
    }
  }

  private fun logSuggestedFixes(startTimeMark: TimeMark, sentCount: Int, failedCount: Int) {
    // Status is FAILED whenever any suggestion failed. `editedPromptCount` counts the suggestions
    // whose id has an entry in the edit map when logging runs.
    val event = ChangeReviewEvent.SuggestedFixes(
      sessionId = metadata.sessionId,
      selectedSuggestionCount = suggestions.size,
      status = if (failedCount > 0) ChangeReviewEvent.Status.FAILED else ChangeReviewEvent.Status.COMPLETED,
      editedPromptCount = suggestions.count { it.id in state.editedFixPrompts.value },
      totalDuration = startTimeMark.elapsedNow(),
    )
    MetricsReporter.getInstance().logChangeReviewEvent(event)
  }
}
