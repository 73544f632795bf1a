// Stand-in for the IDE's text editor: shows a file's document in a text area and writes edits back
// to the document.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Font
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class StandinEditor(val host: StandinHost, val file: VirtualFile, val document: Document) {
  val textArea = JTextArea(document.text).apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13) }
  val component = JScrollPane(textArea)

  init {
    textArea.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = sync()
      override fun removeUpdate(e: DocumentEvent) = sync()
      override fun changedUpdate(e: DocumentEvent) {}
    })
  }

  private fun sync() {
    ApplicationManager.getApplication().runWriteAction { document.setText(textArea.text) }
  }
}
