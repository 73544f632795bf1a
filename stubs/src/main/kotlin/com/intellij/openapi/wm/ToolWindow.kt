// Stand-in for the IntelliJ Platform's tool windows (com.intellij.openapi.wm): the factory that
// plugin.xml names, the tool window it fills, and the per-project manager. The stand-in host shows
// each registered tool window as a button and a side panel of its main window.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.Icon

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  fun init(toolWindow: ToolWindow) {}

  fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindow(val id: String, val project: Project, var icon: Icon?, private val onShow: (ToolWindow) -> Unit) {
  val contentManager = ContentManager()
  var stripeTitle: String = id
  var isVisible: Boolean = false
    private set

  fun show(runnable: Runnable? = null) {
    isVisible = true
    onShow(this)
    runnable?.run()
  }

  fun activate(runnable: Runnable?) = show(runnable)

  fun hide() { isVisible = false }
}

/** Registered tool windows of one project, created on first show from their factories. */
class ToolWindowManager(private val project: Project) {
  internal val toolWindows = linkedMapOf<String, ToolWindow>()

  fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
