// Stand-in for the platform's ActionUtil: performs an action in a data context, if its update leaves it enabled.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.event.InputEvent

object ActionUtil {
  @JvmStatic
  fun invokeAction(action: AnAction, dataContext: DataContext, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
    // inputEvent is ignored; the platform's event carries it to the action.
    val event = AnActionEvent.createEvent(action, dataContext, place)
    action.update(event)
    if (event.presentation.isEnabled) action.actionPerformed(event)
    onDone?.run()
  }
}
