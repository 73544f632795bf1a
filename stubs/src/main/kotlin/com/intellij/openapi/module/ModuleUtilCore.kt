// Stand-in for the platform's module lookup (com.intellij.openapi.module.ModuleUtilCore): a file belongs
// to the stand-in host's module of the nearest folder with an Android manifest, if any, or to the
// module it was given (KEY_MODULE).
package com.intellij.openapi.module

import com.intellij.idea.StandinModule
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

object ModuleUtilCore {
  @JvmField val KEY_MODULE: Key<Module> = Key.create("Module")

  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? = file.getUserData(KEY_MODULE) ?: StandinModule.forFile(file, project)

  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    // An element with no containing file, such as a directory, gives null here.
    val file = element.containingFile ?: return null
    return file.getUserData(KEY_MODULE) ?: file.virtualFile?.let { findModuleForFile(it, element.project) }
  }
}
