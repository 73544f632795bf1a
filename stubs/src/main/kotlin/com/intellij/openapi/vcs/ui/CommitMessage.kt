// Stand-in for the platform's commit message box (com.intellij.openapi.vcs.ui.CommitMessage): a text
// field in a loading panel.
package com.intellij.openapi.vcs.ui

import com.intellij.openapi.project.Project
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import java.awt.BorderLayout
import javax.swing.JPanel

class CommitMessage(project: Project) : JPanel(BorderLayout()), CommitMessageUi {
  val editorField = EditorTextField()

  init {
    add(JBLoadingPanel(BorderLayout(), project).apply { contentPanel.add(editorField) })
  }

  override var text: String
    get() = editorField.text
    set(value) {
      editorField.text = value
    }
}
