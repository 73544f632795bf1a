// Stand-in for the platform's popup factory (com.intellij.openapi.ui.popup.JBPopupFactory): where a
// popup for an editor goes, at the editor's component, or the focused window.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import java.awt.KeyboardFocusManager
import java.awt.Point
import javax.swing.JFrame

class JBPopupFactory private constructor() {
  fun guessBestPopupLocation(editor: Editor): RelativePoint {
    // Always 16,16 inside the editor's component or the active window, where the platform places
    // it near the caret.
    val component = (editor as? java.awt.Component) ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: JFrame()
    return RelativePoint(component, Point(16, 16))
  }

  companion object {
    private val INSTANCE = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = INSTANCE
  }
}
