// Stand-in for the IntelliJ Platform's highlight collector
// (com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder): keeps the highlights a
// visitor adds during one pass over a file.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.psi.PsiFile

class HighlightInfoHolder(val contextFile: PsiFile) {
  val infos = mutableListOf<HighlightInfo>()

  fun add(info: HighlightInfo?): Boolean = info != null && infos.add(info)
}
