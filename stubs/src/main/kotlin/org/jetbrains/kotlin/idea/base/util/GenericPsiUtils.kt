// Stand-in for the Kotlin IDE plug-in's PSI helpers (org.jetbrains.kotlin.idea.base.util): the module
// of a file, or the one it was given.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

object GenericPsiUtils {
  @JvmStatic fun getModule(element: PsiElement): Module? = ModuleUtilCore.findModuleForPsiElement(element)
}
