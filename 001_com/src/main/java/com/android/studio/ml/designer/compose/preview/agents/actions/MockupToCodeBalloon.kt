/*
 * Shows a MockupToCodeBalloonController's Compose content in an undecorated dialog with a popup
 * border and rounded corners and no button row. The title and accessibility text come from the
 * controller, and the content closes the dialog through the callback it is given.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.tools.adtui.compose.StudioComposePanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.PopupBorder
import com.intellij.ui.WindowRoundedCornersManager
import javax.swing.JComponent
import javax.swing.JRootPane

class MockupToCodeBalloon(private val controller: MockupToCodeBalloonController) :
  DialogWrapper(controller.project) {

  init {
    title = controller.title
    // Undecoration is set before init() builds the dialog, and the root pane styling is applied
    // after it.
    setUndecorated(true)
    init()
    rootPane.windowDecorationStyle = JRootPane.NONE
    rootPane.border = PopupBorder.Factory.create(true, true)
    WindowRoundedCornersManager.configure(this)
  }

  override fun createCenterPanel(): JComponent {
    return StudioComposePanel {
      // 0 is DialogWrapper's OK exit code.
      MockupToCodeBalloonContent(controller, { close(0) })
    }.apply {
      accessibleContext.accessibleName = controller.title
      accessibleContext.accessibleDescription = controller.description
    }
  }

  /**
   * Returning null removes the default OK/Cancel row.
   */
  override fun createSouthPanel(): JComponent? = null
}
