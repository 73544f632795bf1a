// Stand-in for the platform's toolbar button that shows an action's icon and text
// (com.intellij.openapi.actionSystem.impl.ActionButtonWithText): a click performs the action in the data of the first
// enclosing component that is a DataContext.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Dimension
import javax.swing.JButton

open class ActionButtonWithText(action: AnAction, presentation: com.intellij.openapi.actionSystem.Presentation, place: String, minimumSize: Dimension) :
  JButton(presentation.text, presentation.icon) {
  init {
    this.minimumSize = minimumSize
    addActionListener {
      val data = generateSequence(parent) { it.parent }.filterIsInstance<DataContext>().firstOrNull() ?: DataContext { null }
      // No update runs first, so a disabled action still performs; the platform's button checks
      // it.
      action.actionPerformed(AnActionEvent.createEvent(action, data, place))
    }
  }
}
