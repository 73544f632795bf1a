// Stand-in for the IntelliJ Platform's dialogs and panels (com.intellij.openapi.ui): message boxes,
// a two-pane splitter, and the settings form panel that the UI DSL builds.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSplitPane

object Messages {
  const val OK = 0
  const val CANCEL = 2

  @JvmStatic
  fun showOkCancelDialog(message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int {
    val choice = JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, icon, arrayOf(okText, cancelText), okText)
    return if (choice == 0) OK else CANCEL
  }
}

class Splitter(vertical: Boolean, proportion: Float) : JPanel(BorderLayout()) {
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply { resizeWeight = proportion.toDouble() }

  init {
    add(split, BorderLayout.CENTER)
    // The proportion applies once the splitter has a size.
    split.addComponentListener(object : java.awt.event.ComponentAdapter() {
      override fun componentResized(e: java.awt.event.ComponentEvent) {
        split.setDividerLocation(proportion.toDouble())
        split.removeComponentListener(this)
      }
    })
  }

  fun setFirstComponent(component: JComponent?) { split.leftComponent = component }

  fun setSecondComponent(component: JComponent?) { split.rightComponent = component }
}

/** A form whose fields are bound to values: reset() reads them, apply() writes them back. */
open class DialogPanel : JPanel() {
  internal val bindings = mutableListOf<Binding>()

  /** One bound field: whether it differs from its value, and how to write and read it. */
  class Binding(val isModified: () -> Boolean, val apply: () -> Unit, val reset: () -> Unit)

  fun isModified(): Boolean = bindings.any { it.isModified() }

  fun apply() = bindings.forEach { it.apply() }

  fun reset() = bindings.forEach { it.reset() }
}
