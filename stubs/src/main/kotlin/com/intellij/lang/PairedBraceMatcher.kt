// Stand-in for the IntelliJ Platform's brace matcher (com.intellij.lang.PairedBraceMatcher), registered
// per language as lang.braceMatcher: the stand-in editor matches the pairs it names and types the
// closing brace where it allows one.
package com.intellij.lang

import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

interface PairedBraceMatcher {
  fun getPairs(): Array<BracePair>

  /** Whether a closing brace is typed along with [lbraceType] when [contextType] follows it (null at the end of the text). */
  fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean

  fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int
}
