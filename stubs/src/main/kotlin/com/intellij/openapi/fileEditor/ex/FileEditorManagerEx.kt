// Stand-in for the platform's extended editor manager (com.intellij.openapi.fileEditor.ex): the
// focused editor, the editor windows and opening a file in one of them. The stand-in host's main
// window has one editor window.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManagerEx(project: Project) : FileEditorManager(project) {
  private val window = EditorWindow(this)

  /**
   * Null until a file has been opened.
   */
  val currentWindow: EditorWindow?
    get() = window.takeIf { opened.isNotEmpty() }

  val windows: Array<EditorWindow>
    get() = listOfNotNull(currentWindow).toTypedArray()

  val focusedEditor: FileEditor?
    get() = opened.lastOrNull()?.first?.let { file -> object : FileEditor { override fun getFile(): VirtualFile = file } }

  /**
   * The window argument is ignored; the file opens as openTextEditor opens it.
   */
  fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions) {
    openTextEditor(OpenFileDescriptor(project, file), options.requestFocus)
  }

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx
  }
}
