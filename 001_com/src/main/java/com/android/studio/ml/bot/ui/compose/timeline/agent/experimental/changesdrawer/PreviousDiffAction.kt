/*
 * Toolbar action that steps the shown agent file's inline diff session back to its previous diff,
 * drawn as a custom button that carries a shortcut. Both update and actionPerformed take the first
 * change whose file matches the event's agent file and work through that change's
 * inlineDiffSession, so the two stay in agreement about which session is targeted.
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

/** Moves the focused diff display to the previous available diff, if any. */
internal class PreviousDiffAction :
  DumbAwareAction(
    null,
    SmlBundle.message("sml.studiobot.editor.changes.toolbar.previous.diff.description"),
    AllIcons.Actions.PreviousOccurence,
  ),
  CustomComponentAction {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val state = project.service<AgentChangesDrawerState>()
    val changes = state.changes.value

    // Only the first matching change is used; with no match, or a change without a session, the
    // click does nothing.
    val change = changes.firstOrNull { it.file == file } ?: return
    change.inlineDiffSession?.gotoPrevDiff()
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val state = project.service<AgentChangesDrawerState>()
    val changes = state.changes.value

    val change = changes.firstOrNull { it.file == file }
    val session = change?.inlineDiffSession
    // More than one control is required, since with a single diff in the session there is no
    // earlier one to jump to.
    e.presentation.setEnabledAndVisible((session != null) && session.controls.value.size > 1)
  }

  /**
   * Replaces the default toolbar button with one built around the PreviousDiff shortcut name.
   */
  override fun createCustomComponent(
    presentation: Presentation,
    place: String,
  ): JComponent =
    ActionButtonWithHtmlShortcut(
        action = this,
        presentation = presentation,
        place = place,
        shortcut = "PreviousDiff",
      )
}
