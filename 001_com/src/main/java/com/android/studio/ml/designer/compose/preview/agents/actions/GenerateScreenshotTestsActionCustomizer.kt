/*
 * Places the screenshot tests action directly after sml.GenerateUnitTests in the editor AI group
 * while actions are configured. If the group or the action is not registered, it returns and
 * changes nothing.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer

class GenerateScreenshotTestsActionCustomizer : ActionConfigurationCustomizer {
  override fun customize(actionManager: ActionManager) {
    val group = actionManager.getAction("sml.GenerateUnitTests.EditorGroup") as? DefaultActionGroup ?: return
    val action = actionManager.getAction("Android.Designer.GenerateScreenshotTestsAction") ?: return

    // The membership check keeps the action from being added twice when the group already holds
    // it.
    if (!group.childActionsOrStubs.contains(action)) {
      val constraints = Constraints(Anchor.AFTER, "sml.GenerateUnitTests")
      group.add(action, constraints, actionManager)
    }
  }
}
