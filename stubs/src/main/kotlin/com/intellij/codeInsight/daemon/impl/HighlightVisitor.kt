// Stand-in for the IntelliJ Platform's highlight visitor (com.intellij.codeInsight.daemon.impl.HighlightVisitor),
// registered as highlightVisitor: the stand-in editor clones it for each pass, and where it suits the
// file, analyzes the file with an action that visits each element in turn.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface HighlightVisitor {
  fun suitableForFile(psiFile: PsiFile): Boolean

  fun visit(element: PsiElement)

  fun analyze(psiFile: PsiFile, updateWholeFile: Boolean, holder: HighlightInfoHolder, action: Runnable): Boolean

  fun clone(): HighlightVisitor
}
