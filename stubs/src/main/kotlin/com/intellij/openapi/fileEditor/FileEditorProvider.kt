// Stand-in for the platform's file editor providers (com.intellij.openapi.fileEditor): a plug-in's
// editor for the files it accepts, registered on the fileEditorProvider extension point, and the
// text editor. The stand-in host opens a file with the first provider that accepts it.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor

  fun getEditorTypeId(): String

  fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE

  companion object {
    @JvmField val EP_FILE_EDITOR_PROVIDER: ExtensionPointName<FileEditorProvider> = ExtensionPointName.create("com.intellij.fileEditorProvider")
  }
}

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, HIDE_OTHER_EDITORS, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR }

/** A file editor that shows the file's text in [editor]. */
interface TextEditor : FileEditor {
  /**
   * Only the editor here; the platform's TextEditor also navigates to a place.
   */
  val editor: Editor
}
