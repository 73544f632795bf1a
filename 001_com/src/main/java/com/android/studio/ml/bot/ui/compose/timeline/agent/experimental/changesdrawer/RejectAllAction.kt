/*
 * Toolbar action that rolls back the agent's change to the file now shown, through the project's
 * AgentChangesDrawerState. Its text, description and icon come from the first-party branding
 * provider and are set on the template presentation at construction and again on each update. A
 * custom button component is supplied so a shortcut is shown with it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.JComponent

internal class RejectAllAction : DumbAwareAction(), CustomComponentAction {

  /**
   * Fills the template presentation so the action has text and an icon before any update has run.
   */
  init {
    with(DefaultBrandingProviderFactory.forFirstParty()) {
      templatePresentation.text = diffRevertAll
      templatePresentation.description = diffInEditorRevertToolbarDescription
      templatePresentation.icon = AllIcons.Actions.Rollback
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val changesDrawerState = project.service<AgentChangesDrawerState>()
    val changes = changesDrawerState.changes.value
    // Only the first change matching the shown file is passed to rollbackChange; with no match the
    // click does nothing.
    val firstChange = changes.firstOrNull { it.file == file}
    if (firstChange == null) return
    changesDrawerState.rollbackChange(firstChange)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // Branding text is re-read on every update.
    with(DefaultBrandingProviderFactory.forFirstParty()) {
      e.presentation.text = diffRevertAll
      e.presentation.description = diffInEditorRevertToolbarDescription
      e.presentation.icon = AllIcons.Actions.Rollback
    }
    // Starting hidden means each early return below, for a missing project or agent file, leaves
    // the button hidden rather than in whatever state the previous update left.
    e.presentation.setEnabledAndVisible(false)

    val project = e.project ?: return
    val file = e.getAgentFile() ?: return
    val changesDrawerState = project.service<AgentChangesDrawerState>()
    val changes = changesDrawerState.changes.value
    val firstChange = changes.firstOrNull { it.file == file }
    // Hidden unless the current agent file has a change in the drawer, because there would be
    // nothing to revert.
    e.presentation.setEnabledAndVisible(firstChange != null)
  }

  /**
   * Supplies a custom button built around the sml.RevertAllChanges shortcut name instead of the
   * default toolbar button.
   */
  override fun createCustomComponent(
    presentation: Presentation,
    place: String,
  ): JComponent =
    ActionButtonWithHtmlShortcut(
        action = this,
        presentation = presentation,
        place = place,
        shortcut = "sml.RevertAllChanges",
      )
}
