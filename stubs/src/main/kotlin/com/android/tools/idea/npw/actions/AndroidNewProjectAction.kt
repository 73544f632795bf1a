// Stand-in for the Android IDE's File > New > New Project… action (com.android.tools.idea.npw.actions): opens the
// new-project wizard, on the entry [INITIAL_TARGET_KEY] names if the context gives one.
package com.android.tools.idea.npw.actions

import com.android.tools.idea.npw.NewProjectWizard
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey

class AndroidNewProjectAction : AnAction("New Project…") {
  override fun actionPerformed(e: AnActionEvent) {
    NewProjectWizard(e.getData(INITIAL_TARGET_KEY)).show()
  }

  companion object {
    @JvmField val INITIAL_TARGET_KEY: DataKey<String> = DataKey.create("npw.initial.target")
  }
}
