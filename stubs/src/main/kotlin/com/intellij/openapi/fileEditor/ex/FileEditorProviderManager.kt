// Stand-in for the platform's registry of file editor providers
// (com.intellij.openapi.fileEditor.ex.FileEditorProviderManager): the registered providers that
// accept a file, then the stand-in host's text editor for a file with a document.
package com.intellij.openapi.fileEditor.ex

import com.intellij.idea.StandinEditor
import com.intellij.idea.StandinHost
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

class FileEditorProviderManager private constructor() {
  /**
   * Policies are ignored: registered providers come first and the text editor always last.
   */
  fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider> =
    FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.filter { it.accept(project, file) } + listOf(TextEditorProvider).filter { it.accept(project, file) }

  /** The stand-in host's text editor. */
  private object TextEditorProvider : FileEditorProvider {
    /**
     * Accepts any file with a document, rather than judging by file type.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory && FileDocumentManager.getInstance().getDocument(file) != null

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
      val standin = StandinEditor(StandinHost.current ?: error("No stand-in host"), file, FileDocumentManager.getInstance().getDocument(file)!!)
      return object : TextEditor {
        override val editor: Editor = standin

        override fun getFile(): VirtualFile = file

        override fun getComponent(): JComponent = standin.component
      }
    }

    override fun getEditorTypeId(): String = "text-editor"
  }

  companion object {
    private val INSTANCE = FileEditorProviderManager()

    @JvmStatic fun getInstance(): FileEditorProviderManager = INSTANCE
  }
}
