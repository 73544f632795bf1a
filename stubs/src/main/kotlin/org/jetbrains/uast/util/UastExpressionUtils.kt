// Stand-in for UAST's expression helpers (org.jetbrains.uast.util): a Java `new` is a constructor call;
// a Kotlin call is one only when resolved, which the core's PSI does not do.
package org.jetbrains.uast.util

import com.intellij.psi.PsiNewExpression
import org.jetbrains.uast.UCallExpression

object UastExpressionUtils {
  @JvmStatic fun isConstructorCall(call: UCallExpression): Boolean = call.sourcePsi is PsiNewExpression
}
