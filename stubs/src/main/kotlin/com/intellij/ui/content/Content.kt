// Stand-in for the IntelliJ Platform's tool-window contents (com.intellij.ui.content): a content is
// one tab of a tool window, holding a Swing component.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, var displayName: String?, val isLockable: Boolean)

class ContentManager {
  private val contents = mutableListOf<Content>()
  private val listeners = mutableListOf<() -> Unit>()

  fun addContent(content: Content) { contents += content; listeners.forEach { it() } }

  /**
   * dispose is ignored, where the platform's content manager disposes the removed contents when it
   * is true.
   */
  fun removeAllContents(dispose: Boolean) { contents.clear(); listeners.forEach { it() } }

  fun getContents(): Array<Content> = contents.toTypedArray()

  val contentCount: Int get() = contents.size

  internal fun onChange(listener: () -> Unit) { listeners += listener }

  fun getFactory(): ContentFactory = ContentFactory.getInstance()
}

class ContentFactory {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content =
    Content(component, displayName, isLockable)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}
