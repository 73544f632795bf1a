// Stand-in for the IntelliJ Platform's dialogs and panels (com.intellij.openapi.ui): message boxes,
// a two-pane splitter, the settings form panel that the UI DSL builds, and modal OK/Cancel dialogs.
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

  @JvmStatic
  fun showInfoMessage(message: String, title: String) = JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE)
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

/** A modal dialog with the panel of [createCenterPanel] above the buttons of [createActions] (OK and Cancel); [showAndGet] tells whether OK closed it. */
abstract class DialogWrapper(protected val project: com.intellij.openapi.project.Project?) {
  var title: String = ""
  private var center: JComponent? = null
  private var dialog: javax.swing.JDialog? = null
  private var closedWithOk = false

  protected val okAction: javax.swing.Action = object : javax.swing.AbstractAction("OK") {
    override fun actionPerformed(e: java.awt.event.ActionEvent?) = doOKAction()
  }

  protected val cancelAction: javax.swing.Action = object : javax.swing.AbstractAction("Cancel") {
    override fun actionPerformed(e: java.awt.event.ActionEvent?) { dialog?.dispose() }
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createActions(): Array<javax.swing.Action> = arrayOf(okAction, cancelAction)

  protected fun init() {
    center = createCenterPanel()
  }

  protected fun setOKActionEnabled(isEnabled: Boolean) {
    okAction.isEnabled = isEnabled
  }

  protected fun setOKButtonText(text: String) {
    okAction.putValue(javax.swing.Action.NAME, text)
  }

  protected open fun doOKAction() {
    closedWithOk = true
    dialog?.dispose()
  }

  fun showAndGet(): Boolean {
    closedWithOk = false
    val buttons = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.RIGHT)).apply { createActions().forEach { add(javax.swing.JButton(it)) } }
    // Known before it shows, as showing a modal dialog returns only once it is closed.
    dialog =
      javax.swing.JDialog(null as java.awt.Frame?, title, true).apply {
        contentPane.add(JPanel(BorderLayout()).apply { center?.let { add(it, BorderLayout.CENTER) }; add(buttons, BorderLayout.SOUTH) })
        pack()
        setLocationRelativeTo(null)
      }
    dialog?.isVisible = true
    return closedWithOk
  }
}
