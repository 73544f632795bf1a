// Stand-in for the IntelliJ Platform's structure view factory (com.intellij.lang.PsiStructureViewFactory),
// registered per language as lang.psiStructureViewFactory.
package com.intellij.lang

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.psi.PsiFile

interface PsiStructureViewFactory {
  fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder?
}
