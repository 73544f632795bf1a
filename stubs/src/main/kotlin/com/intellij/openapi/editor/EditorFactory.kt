// Stand-in for the platform's editor factory (com.intellij.openapi.editor.EditorFactory): makes the
// stand-in host's text editor for a document of a file, and lets it go.
package com.intellij.openapi.editor

import com.intellij.idea.StandinEditor
import com.intellij.idea.StandinHost
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

class EditorFactory private constructor() {
  fun createEditor(document: Document, project: Project?, fileType: FileType, isViewer: Boolean): StandinEditor =
    StandinEditor(StandinHost.current ?: error("No stand-in host"), FileDocumentManager.getInstance().getFile(document) ?: error("No file of $document"), document)

  /**
   * Does nothing; the platform's factory disposes of the editor it created.
   */
  fun releaseEditor(editor: Editor) {}

  companion object {
    private val INSTANCE = EditorFactory()

    @JvmStatic fun getInstance(): EditorFactory = INSTANCE
  }
}
