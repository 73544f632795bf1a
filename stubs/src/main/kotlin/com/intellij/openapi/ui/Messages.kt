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

/** A modal dialog over the main window with the panel of [createCenterPanel] above the buttons of [createActions] (OK and Cancel); [showAndGet] tells whether OK closed it. */
abstract class DialogWrapper(protected val project: com.intellij.openapi.project.Project?) {
  /**
   * Read when show() runs, where the platform's setTitle also retitles a dialog that is already
   * shown.
   */
  var title: String = ""
  private var center: JComponent? = null
  private var closedWithOk = false

  // Made at first use, so that the undecorated flag and the root pane may be set before it shows.
  private val dialog: javax.swing.JDialog by lazy { javax.swing.JDialog(com.intellij.idea.MainFrame.shown(), title, true) }

  val rootPane: javax.swing.JRootPane get() = dialog.rootPane

  protected val okAction: javax.swing.Action = object : javax.swing.AbstractAction("OK") {
    override fun actionPerformed(e: java.awt.event.ActionEvent?) = doOKAction()
  }

  protected val cancelAction: javax.swing.Action = object : javax.swing.AbstractAction("Cancel") {
    override fun actionPerformed(e: java.awt.event.ActionEvent?) = close(CANCEL_EXIT_CODE)
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createActions(): Array<javax.swing.Action> = arrayOf(okAction, cancelAction)

  /** The button row; null leaves the dialog without one. */
  protected open fun createSouthPanel(): JComponent? =
    JPanel(java.awt.FlowLayout(java.awt.FlowLayout.RIGHT)).apply { createActions().forEach { add(javax.swing.JButton(it)) } }

  protected fun init() {
    center = createCenterPanel()
  }

  protected fun setUndecorated(undecorated: Boolean) {
    dialog.isUndecorated = undecorated
  }

  protected fun setOKActionEnabled(isEnabled: Boolean) {
    okAction.isEnabled = isEnabled
  }

  protected fun setOKButtonText(text: String) {
    okAction.putValue(javax.swing.Action.NAME, text)
  }

  /**
   * Closes even while OK is disabled; the platform's doOKAction closes only while the OK action is
   * enabled.
   */
  protected open fun doOKAction() = close(OK_EXIT_CODE)

  /** Closes the dialog; [OK_EXIT_CODE] counts as OK. */
  fun close(exitCode: Int) {
    closedWithOk = exitCode == OK_EXIT_CODE
    dialog.dispose()
  }

  /** Shows the modal dialog, returning once it is closed. */
  fun show() {
    closedWithOk = false
    dialog.title = title
    dialog.contentPane.removeAll()
    // The buttons get no Enter or Escape keys here; the platform's dialog makes OK the default
    // button and cancels on Escape.
    dialog.contentPane.add(JPanel(BorderLayout()).apply { center?.let { add(it, BorderLayout.CENTER) }; createSouthPanel()?.let { add(it, BorderLayout.SOUTH) } })
    dialog.pack()
    dialog.setLocationRelativeTo(dialog.owner)
    dialog.isVisible = true
  }

  fun showAndGet(): Boolean {
    show()
    return closedWithOk
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
