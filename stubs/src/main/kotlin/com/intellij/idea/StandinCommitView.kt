// Stand-in for the IDE's Commit tool window: the project's changes and unversioned files with a check
// box each (all included at first), the commit message in its loading panel, and the actions of the
// groups ChangesViewToolbar and Vcs.MessageActionGroup as buttons that act in this view's context.
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesListView
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.vcs.commit.CommitWorkflowUi
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane

class StandinCommitToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(StandinCommitView(project), null, false))
  }
}

class StandinCommitView(private val project: Project) : JPanel(BorderLayout()), CommitWorkflowUi {
  val changesView = ChangesListView()
  override val commitMessageUi = CommitMessage(project)
  private val buttons = mutableListOf<Pair<AnAction, JButton>>()

  override val displayedChanges: List<Change> get() = changesView.items.filterIsInstance<Change>()
  override val includedChanges: List<Change> get() = displayedChanges.filter { it in changesView.includedSet }
  override val displayedUnversionedFiles: List<FilePath> get() = changesView.items.filterIsInstance<FilePath>()
  override val includedUnversionedFiles: List<FilePath> get() = displayedUnversionedFiles.filter { it in changesView.includedSet }

  init {
    val refresh = JButton("Refresh").apply { addActionListener { refresh() } }
    val top = JPanel(BorderLayout()).apply {
      add(toolbar("ChangesViewToolbar").apply { add(refresh, 0) }, BorderLayout.NORTH)
      add(JScrollPane(changesView))
    }
    val bottom = JPanel(BorderLayout()).apply {
      add(toolbar("Vcs.MessageActionGroup"), BorderLayout.NORTH)
      add(commitMessageUi)
    }
    add(JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom).apply { resizeWeight = 0.6 })
    changesView.onInclusionChanged = ::updateButtons
    changesView.addTreeSelectionListener { updateButtons() }
    // The list is read only here and on the Refresh button, unlike the IDE's Commit tool window,
    // which follows ChangeListManager's updates on its own and keeps what the user included.
    refresh()
  }

  /** Reads the changes again, all included. */
  fun refresh() {
    val manager = ChangeListManager.getInstance(project)
    changesView.setItems(manager.allChanges.toList() + manager.unversionedFilesPaths)
    updateButtons()
  }

  fun dataContext() = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      VcsDataKeys.COMMIT_WORKFLOW_UI.name -> this
      ChangesListView.DATA_KEY.name -> changesView
      VcsDataKeys.SELECTED_CHANGES.name ->
        changesView.selectionPaths?.mapNotNull { (it.lastPathComponent as? ChangesBrowserNode<*>)?.userObject as? Change }?.toTypedArray()
      else -> null
    }
  }

  fun event(action: AnAction): AnActionEvent = AnActionEvent.createEvent(action, dataContext(), "ChangesView")

  private fun toolbar(groupId: String) = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    (ActionManager.getInstance().getAction(groupId) as? ActionGroup)?.getChildren(null)?.forEach { action ->
      val button = JButton(action.templatePresentation.text, action.templatePresentation.icon)
      button.addActionListener {
        val e = event(action)
        action.update(e)
        if (e.presentation.isEnabledAndVisible) action.actionPerformed(e)
      }
      buttons += action to button
      add(button)
    }
  }

  /**
   * Buttons are updated only on refresh, on inclusion changes and on selection changes, unlike the
   * IDE's action toolbars, which run update again on their own as the IDE's state changes; an
   * action whose state depends on anything else keeps the state it last had.
   */
  private fun updateButtons() {
    for ((action, button) in buttons) {
      val e = event(action)
      action.update(e)
      button.isVisible = e.presentation.isVisible
      button.isEnabled = e.presentation.isEnabled
    }
  }
}
