// Stand-in for UAST (org.jetbrains.uast), the platform's common tree of Java and Kotlin code, over the
// core's PSI: an element, and the calls of Java (method and constructor calls) and Kotlin.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNewExpression
import org.jetbrains.kotlin.psi.KtCallExpression

open class UElement(val sourcePsi: PsiElement)

class UCallExpression(sourcePsi: PsiElement) : UElement(sourcePsi) {
  val methodName: String?
    get() =
      when (sourcePsi) {
        is PsiMethodCallExpression -> sourcePsi.methodExpression.referenceName
        is PsiNewExpression -> sourcePsi.classReference?.referenceName
        is KtCallExpression -> sourcePsi.calleeExpression?.text
        else -> null
      }

  /** The called method; Kotlin calls are not resolved by the core's PSI. */
  fun resolve(): PsiMethod? =
    when (sourcePsi) {
      is PsiMethodCallExpression -> sourcePsi.resolveMethod()
      is PsiNewExpression -> sourcePsi.resolveConstructor()
      else -> null
    }
}

/**
 * Always gives a plain UElement, even for a call, whereas UAST gives the matching kind, such as
 * UCallExpression.
 */
fun PsiElement?.toUElement(): UElement? = this?.let(::UElement)

object UastUtils {
  /** The nearest enclosing element of [type] (only calls are told apart), [element] itself too unless [strict]. */
  @JvmStatic
  fun <T : UElement> getParentOfType(element: UElement?, type: Class<T>, strict: Boolean): T? {
    // Any other type gives null here, whereas UAST finds parents of every kind.
    if (element == null || type != UCallExpression::class.java) return null
    val call = generateSequence(if (strict) element.sourcePsi.parent else element.sourcePsi) { it.parent }
      .firstOrNull { it is PsiMethodCallExpression || it is PsiNewExpression || it is KtCallExpression } ?: return null
    return type.cast(UCallExpression(call))
  }
}
