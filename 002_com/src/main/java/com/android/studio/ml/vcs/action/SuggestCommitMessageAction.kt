package com.android.studio.ml.vcs.action

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLayeredPane
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi

import java.awt.Container

import javax.swing.JComponent

private const val NUM_SAMPLE_COMMIT_MESSAGES = 6

private val linesToRemovePattern = "\n(Change-Id: \\w+\\s*|Signed-off-by: .*)$".toRegex()

private fun hideLoadingLayer(loadingPanel: JBLoadingPanel) {
  loadingPanel.findChildOfType<JBLayeredPane>()?.let { loadingPane ->
    loadingPane.getComponentsInLayer(JBLayeredPane.DRAG_LAYER).forEach { loadingLayer ->
      loadingLayer.isVisible = false
    }
  }
}

private fun notify(project: Project?, content: String, notificationType: NotificationType) {
  NotificationGroup.findRegisteredGroup("Gemini")
    ?.createNotification(
      "Suggest commit message",
      content,
      notificationType,
    )
    ?.notify(project)
}

private inline fun <reified T> Container.findChildOfType(): T? =
  components.filterIsInstance<T>().firstOrNull()

private val CommitMessageUi.loadingPanel: JBLoadingPanel?
  get() = (this as? JComponent)?.let { ui -> ui.findChildOfType<JBLoadingPanel>() }

private val CommitMessageUi.textField: EditorTextField?
  get() = (this as? CommitMessage)?.editorField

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
