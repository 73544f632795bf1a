// The stand-in host's navigation to PSI elements, as the platform's PsiNavigationSupport gives it: an element opens its
// file in an editor at the element's line.
package com.intellij.idea

import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

class StandinPsiNavigationSupport : PsiNavigationSupport() {
  override fun getDescriptor(element: PsiElement): Navigatable? {
    val file = element.containingFile?.virtualFile ?: return null
    return createNavigatable(element.project, file, element.textOffset)
  }

  /**
   * The editor opens at column 0 of the offset's line, or with line -1 when no document holds the
   * offset, whereas the platform opens at the exact offset.
   */
  override fun createNavigatable(project: Project, file: VirtualFile, offset: Int): Navigatable {
    val line = FileDocumentManager.getInstance().getDocument(file)?.takeIf { offset in 0..it.textLength }?.getLineNumber(offset) ?: -1
    return OpenFileDescriptor(project, file, line, 0)
  }

  override fun canNavigate(element: PsiElement): Boolean = element.isValid && element.containingFile?.virtualFile != null

  /** The host has no project view to show a folder in. */
  override fun navigateToDirectory(directory: PsiDirectory, requestFocus: Boolean) = Unit
}
