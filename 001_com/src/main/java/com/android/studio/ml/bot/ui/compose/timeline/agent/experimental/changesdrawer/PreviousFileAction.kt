/*
 * Toolbar action that moves the diff editor from the shown agent file to the preceding change in
 * the project's changes drawer list, mirroring the next-file action. It finds the shown file's
 * position in AgentChangesDrawerState.changes and passes the earlier entry to reviewChange.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.SmlBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** Actions that changes which file is being displayed by the diff editor. */
internal class PreviousFileAction : DumbAwareAction(
  SmlBundle.message("sml.studiobot.editor.changes.toolbar.previous.file"),
  SmlBundle.message("sml.studiobot.editor.changes.toolbar.previous.file.description"),
  AllIcons.General.ArrowLeft,
) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val state = project.service<AgentChangesDrawerState>()
    val changes = state.changes.value

    val index = changes.indexOfFirst { it.file == file }
    // The index is -1 when the file is not listed and 0 on the first entry; neither has a
    // predecessor, and index - 1 would be negative.
    if (index < 1) return

    state.reviewChange(changes[index - 1])
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val state = project.service<AgentChangesDrawerState>()
    val changes = state.changes.value

    // Fewer than two changes leaves nothing to switch to, so the button is hidden.
    if (changes.size < 2) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    val firstFile = changes.firstOrNull()?.file
    // On the first entry the button stays visible but disabled; with A shown in [A, B], it greys
    // out.
    if (firstFile == file) {
      e.presentation.isEnabled = false
    }
  }
}
