/*
 * Toolbar action that moves the diff editor from the agent file now shown to the next change in
 * the project's changes drawer list. Both update and actionPerformed read the same
 * AgentChangesDrawerState.changes snapshot, find the shown file in it, and hand the following
 * entry to reviewChange.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.SmlBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** Actions that changes which file is being displayed by the diff editor. */
internal class NextFileAction : DumbAwareAction(
  SmlBundle.message("sml.studiobot.editor.changes.toolbar.next.file"),
  SmlBundle.message("sml.studiobot.editor.changes.toolbar.next.file.description"),
  AllIcons.General.ArrowRight,
) {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val state = project.service<AgentChangesDrawerState>()
    val changes = state.changes.value

    // With fewer than two changes there is nowhere to move, so the button is hidden entirely.
    e.presentation.setEnabledAndVisible(changes.size >= 2)

    val lastFile = changes.lastOrNull()?.file
    // On the last entry the button stays visible but disabled; with files [A, B, C] and C shown,
    // it greys out.
    if (lastFile == file) {
      e.presentation.isEnabled = false
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val state = project.service<AgentChangesDrawerState>()
    val changes = state.changes.value

    val index = changes.indexOfFirst { it.file == file }
    // An index of -1 means the shown file is not listed, and the last index has no successor, so
    // both cases do nothing rather than read past the end.
    if (index == -1 || index == changes.size - 1) return

    state.reviewChange(changes[index + 1])
  }
}
