// Stand-in for the platform's editor manager and its windows (com.intellij.openapi.fileEditor.impl):
// the files opened, latest first, all in the one window of the stand-in host.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerImpl(project: Project) : FileEditorManagerEx(project) {
  /** The files opened and their window, the latest first. */
  val selectionHistory: List<Pair<VirtualFile, EditorWindow>>
    get() = openFiles.asReversed().mapNotNull { file -> currentWindow?.let { file to it } }
}

class EditorWindow internal constructor(private val manager: FileEditorManagerEx) {
  val fileList: List<VirtualFile>
    get() = manager.openFiles

  /** The stand-in host has one editor window, so a split opens the file in it. */
  fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean) {
    // orientation and forceSplit are ignored.
    virtualFile?.let { manager.openTextEditor(OpenFileDescriptor(manager.project, it), focusNew) }
  }
}

class FileEditorOpenOptions(val requestFocus: Boolean = false) {
  fun withRequestFocus(requestFocus: Boolean): FileEditorOpenOptions = FileEditorOpenOptions(requestFocus)
}
