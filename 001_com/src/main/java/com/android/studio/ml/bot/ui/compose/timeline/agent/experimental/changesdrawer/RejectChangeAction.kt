/*
 * Action that rejects the suggestion control currently selected in the event's agent session, and
 * is shown only while such a control exists.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class RejectChangeAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val session = e.getAgentSession() ?: return
    val control = session.selectedControl.value ?: return
    control.reject()
  }

  override fun update(e: AnActionEvent) {
    val session = e.getAgentSession()
    val presentation = e.presentation
    val control = session?.selectedControl?.value
    // A missing session or an empty selection hides the action, matching the two early returns in
    // actionPerformed.
    presentation.setEnabledAndVisible(control != null)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
