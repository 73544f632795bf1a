// Stand-in for the Android IDE's PSI helpers (com.android.tools.idea.AndroidPsiUtils).
package com.android.tools.idea

import com.intellij.psi.PsiElement

object AndroidPsiUtils {
  /** The parents of [element] of type [type], innermost first, [element] itself too unless [strict]. */
  @JvmStatic
  fun <T : PsiElement> getPsiParentsOfType(element: PsiElement, type: Class<T>, strict: Boolean): List<T> =
    generateSequence(if (strict) element.parent else element) { it.parent }.takeWhile { it !is com.intellij.psi.PsiFile }.filterIsInstance(type).toList()
}
