/*
 * Lets the user open the new-project flow aimed at the import entry: the action shows only while
 * the import-project flag is on, and when run it looks up the registered NewProject action and
 * invokes it with a data context that names ImportProjectEntry as the initial target.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.actions.AndroidNewProjectAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.DumbAwareAction

@Suppress("DialogTitleCapitalization")
class ImportAndConvertAction: DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = StudioFlags.IMPORT_PROJECT_ENABLED.get()
  }
  override fun actionPerformed(e: AnActionEvent) {

    // If no action is registered under that id, clicking does nothing.
    val newProjectAction = ActionManager.getInstance().getAction("NewProject") ?: return
    // The parent keeps the event's own data available, while the added key tells the new-project
    // action which entry to open first.
    val dataContext =
      SimpleDataContext.builder()
        .setParent(e.dataContext)
        .add(AndroidNewProjectAction.INITIAL_TARGET_KEY, ImportProjectEntry::class.java.simpleName)
        .build()

    ActionUtil.invokeAction(
      newProjectAction,
      dataContext,
      e.place,
      null,
      null,
    )
  }
}
