// Stand-in for the Android IDE's facet lookup of an element (com.android.tools.idea.util.getAndroidFacet):
// the facet of the element's module, or of a module.
package com.android.tools.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import org.jetbrains.android.facet.AndroidFacet

fun getAndroidFacet(element: PsiElement): AndroidFacet? {
  val file = element.containingFile?.virtualFile ?: return null
  return ModuleUtilCore.findModuleForFile(file, element.project)?.let { AndroidFacet.getInstance(it) }
}

val Module.androidFacet: AndroidFacet?
  get() = AndroidFacet.getInstance(this)
