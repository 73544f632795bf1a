/*
 * Fills the commit message editor with a model-written summary of the changes included in the
 * commit. The action takes the allowed changes from CodeChangeService and starts a loading
 * indicator. On the project coroutine scope it gathers recent commit messages with JGit and builds
 * a prompt from them and the diff, then queries the Fast model slot. The reply is written into the
 * editor on the EDT. Every failure becomes a notification, and the finally block always stops and
 * hides the loading indicator.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.bot.agents.AiAvailabilityService
import com.android.studio.ml.util.getCoroutineScope
import com.android.studio.ml.vcs.CodeChangeService
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.OneShotModelRunner
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLayeredPane
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi

import java.awt.Container
import java.io.File

import javax.swing.JComponent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.jgit.api.Git

/**
 * Fills the commit view's message with one the model writes from the diff of the included changes
 * (those AI may see), in the style of the repository's recent commit messages.
 */
class SuggestCommitMessageAction : DumbAwareAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // The action shows only when a project and a commit workflow UI are both present, so
    // actionPerformed's early returns are a fallback.
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val workflowUi = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return
    val service = CodeChangeService.getInstance(project)
    // When no changes are allowed, this returns before the loading panel starts, so nothing needs
    // cleanup.
    val changes = service.getAllowedChanges(workflowUi)
    if (changes.isEmpty()) {
      notify(project, "No changes are included in the commit.", NotificationType.INFORMATION)
      return
    }
    val messageUi = workflowUi.commitMessageUi
    val loadingPanel = messageUi.loadingPanel
    // Loading starts before launch, and only the coroutine's finally block stops it. The panel is
    // null when the message UI is not a JComponent or has no direct JBLoadingPanel child.
    loadingPanel?.startLoading()
    getCoroutineScope(project).launch {
      try {
        val runner = OneShotModelRunner.createForSlot(project, ModelSlot.Fast, AiAvailabilityService.getInstance().availability.value)
        if (runner == null) {
          notify(project, "No model is available. Enable a model in the Model Providers settings.", NotificationType.WARNING)
          return@launch
        }
        // With no sample messages the joined string is empty, and buildPromptText then leaves out
        // the sample section.
        val prompt = buildPromptText(recentCommitMessages(project).joinToString("\n\n"), service.buildDiff(changes))
        val message = runner.queryModel(prompt, null)?.trim()
        // The reply is trimmed first, so a whitespace-only reply is rejected as empty.
        if (message.isNullOrEmpty()) {
          notify(project, "The model suggested no message.", NotificationType.WARNING)
          return@launch
        }
        // If the message UI is not a CommitMessage, textField is null and the message is silently
        // dropped.
        withContext(Dispatchers.EDT) { messageUi.textField?.text = message }
      } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as an error by the general catch below.
        throw e
      } catch (e: Exception) {
        notify(project, "Could not suggest a commit message: ${e.message}", NotificationType.ERROR)
      } finally {
        // NonCancellable lets the cleanup run on the EDT even when the coroutine was cancelled.
        withContext(Dispatchers.EDT + NonCancellable) {
          loadingPanel?.stopLoading()
          loadingPanel?.let(::hideLoadingLayer)
        }
      }
    }
  }

  /** The messages of the last commits of the project's repositories, without their trailers. */
  private suspend fun recentCommitMessages(project: Project): List<String> = withContext(Dispatchers.IO) {
    // Repositories with no commits (HEAD unresolved) add nothing. Each repository adds up to 6
    // messages, and the total is then cut to 6, so earlier repositories fill the samples first.
    VcsRepositoryManager.getInstance(project).repositories.flatMap { repository ->
      Git.open(File(repository.root.path)).use { git ->
        if (git.repository.resolve("HEAD") == null) emptyList()
        else git.log().setMaxCount(NUM_SAMPLE_COMMIT_MESSAGES).call().map { it.fullMessage.trim().replace(linesToRemovePattern, "") }
      }
    }.take(NUM_SAMPLE_COMMIT_MESSAGES)
  }
}

private const val NUM_SAMPLE_COMMIT_MESSAGES = 6

/**
 * Without MULTILINE, $ matches only at the end of input, so only a final trailer line is removed.
 * Example: "Fix x\n\nSigned-off-by: A" becomes "Fix x\n".
 */
private val linesToRemovePattern = "\n(Change-Id: \\w+\\s*|Signed-off-by: .*)$".toRegex()

private fun hideLoadingLayer(loadingPanel: JBLoadingPanel) {
  // Only the layered pane's DRAG_LAYER components are hidden. Other layers stay as they are.
  loadingPanel.findChildOfType<JBLayeredPane>()?.let { loadingPane ->
    loadingPane.getComponentsInLayer(JBLayeredPane.DRAG_LAYER).forEach { loadingLayer ->
      loadingLayer.isVisible = false
    }
  }
}

private fun notify(project: Project?, content: String, notificationType: NotificationType) {
  // If no "Gemini" group is registered, the notification is silently skipped.
  NotificationGroup.findRegisteredGroup("Gemini")
    ?.createNotification(
      "Suggest commit message",
      content,
      notificationType,
    )
    ?.notify(project)
}

/**
 * Only direct children are searched, not nested descendants.
 */
private inline fun <reified T> Container.findChildOfType(): T? =
  components.filterIsInstance<T>().firstOrNull()

private val CommitMessageUi.loadingPanel: JBLoadingPanel?
  get() = (this as? JComponent)?.let { ui -> ui.findChildOfType<JBLoadingPanel>() }

private val CommitMessageUi.textField: EditorTextField?
  get() = (this as? CommitMessage)?.editorField

/**
 * The sample section is included only when there are samples. The diff is closed with an end
 * marker.
 */
private fun buildPromptText(sampleCommitMessages: String, changeDiff: String): String {
  val sampleCommitMessagesText =
    if (sampleCommitMessages.isEmpty()) {
      ""
    } else {
      "Here are few sample commit messages to follow their style:\n" +
        "$sampleCommitMessages\n" +
        "\n"
    }
  val promptText =
    "You are an experienced software engineer and efficient technical communicator.\n" +
      "Summarize the given diffs into a concise commit message.\n" +
      "Focus on specific changes.\n" +
      "Do NOT output names, e-mail addresses, or any other personally identifiable information if they are not explicitly in the diffs.\n" +
      "Do NOT output bug IDs or any other unique identifiers if they are not explicitly in the diffs.\n" +
      "\n" +
      "$sampleCommitMessagesText" +
      "\nThe diffs for the commit message are as follows:\n" +
      "$changeDiff\n" +
      "==== End of diff ===="
  return promptText
}
