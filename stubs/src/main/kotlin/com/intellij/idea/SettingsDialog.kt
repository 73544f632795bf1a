// Stand-in for the IDE's Settings dialog: lists the settings pages that plugin.xml registers and
// shows the selected one, applying it on OK or Apply and saving the settings afterwards.
package com.intellij.idea

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane

/**
 * A page is made on its first selection, reset once and kept; a factory giving null shows a
 * placeholder. OK and Apply apply only modified pages, then save the state store. Closing disposes
 * the UI of every page made.
 */
class SettingsDialog(private val host: StandinHost, owner: JFrame?, select: String? = null) :
  JDialog(owner, "Settings", true) {
  private val names = host.configurableFactories.map { it.first }
  private val pages = mutableMapOf<String, Configurable?>()
  private val pageList = JList(names.toTypedArray())
  private val pagePanel = JPanel(BorderLayout())

  init {
    pageList.addListSelectionListener { if (!it.valueIsAdjusting) show(pageList.selectedValue) }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(JButton("OK").apply { addActionListener { if (applyAll()) dispose() } })
      add(JButton("Cancel").apply { addActionListener { dispose() } })
      add(JButton("Apply").apply { addActionListener { applyAll() } })
    }
    contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(pageList), pagePanel), BorderLayout.CENTER)
    contentPane.add(buttons, BorderLayout.SOUTH)
    size = Dimension(1150, 700)
    setLocationRelativeTo(owner)
    pageList.selectedIndex = names.indexOf(select).coerceAtLeast(0)
  }

  fun page(name: String): Configurable? =
    pages.getOrPut(name) { host.configurableFactories.first { it.first == name }.second()?.also { it.reset() } }

  private fun show(name: String?) {
    pagePanel.removeAll()
    val page = name?.let { page(it) }
    pagePanel.add(page?.createComponent() ?: JLabel("This page is not available."), BorderLayout.CENTER)
    pagePanel.revalidate()
    pagePanel.repaint()
  }

  /** Applies every modified page; returns false if one refused its input. */
  fun applyAll(): Boolean {
    try {
      pages.values.filterNotNull().filter { it.isModified() }.forEach { it.apply() }
    } catch (e: ConfigurationException) {
      JOptionPane.showMessageDialog(this, e.message, "Settings", JOptionPane.ERROR_MESSAGE)
      return false
    }
    host.stateStore.saveAll()
    return true
  }

  override fun dispose() {
    pages.values.filterNotNull().forEach { it.disposeUIResources() }
    super.dispose()
  }
}
