/*
 * Toolbar action that moves the current agent file's inline diff session to its next diff. Both
 * actionPerformed and update take the first change in the project's AgentChangesDrawerState whose
 * file matches the event's agent file. Update runs on the EDT and shows the action only when that
 * change has a session. That session must have more than one control.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.SmlBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.JComponent

class NextDiffAction :
  DumbAwareAction(
    /* text = */ null,
    /* description = */ SmlBundle.message("sml.studiobot.editor.changes.toolbar.next.diff.description"),
    /* icon = */ AllIcons.Actions.NextOccurence,
  ),
  CustomComponentAction {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val drawerState = project.service<AgentChangesDrawerState>()
    val change = drawerState.changes.value.firstOrNull { it.file == file }
    // Does nothing when the change or its session is missing.
    change?.inlineDiffSession?.gotoNextDiff()
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // Returning early here leaves the presentation unchanged.
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val drawerState = project.service<AgentChangesDrawerState>()
    val change = drawerState.changes.value.firstOrNull { it.file == file }
    val session = change?.inlineDiffSession
    e.presentation.isEnabledAndVisible =
      session != null && session.controls.value.size > 1
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return ActionButtonWithHtmlShortcut(this, presentation, place, "NextDiff")
  }
}
