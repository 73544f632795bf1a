// Stand-in for the platform's editor text field (com.intellij.ui.EditorTextField): a wrapped text area.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

open class EditorTextField(text: String = "") : JPanel(BorderLayout()) {
  private val area = JTextArea(text, 5, 40).apply { lineWrap = true; wrapStyleWord = true }

  init {
    add(JScrollPane(area))
  }

  var text: String
    get() = area.text
    set(value) {
      area.text = value
    }
}
