// Stand-in for the platform's editor tab titles (com.intellij.openapi.fileEditor.impl.EditorTabPresentationUtil):
// a tab is titled with the file's presentable name.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object EditorTabPresentationUtil {
  /**
   * Ignores the project and any title providers.
   */
  @JvmStatic fun getEditorTabTitle(project: Project, file: VirtualFile): String = file.presentableName
}
