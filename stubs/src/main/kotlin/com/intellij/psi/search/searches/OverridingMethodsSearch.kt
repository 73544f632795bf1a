// Stand-in for the Java plug-in's search of overriding methods
// (com.intellij.psi.search.searches.OverridingMethodsSearch): the project's methods, found by the
// name index, whose super methods include the one searched.
package com.intellij.psi.search.searches

import com.intellij.idea.StandinNameIndex
import com.intellij.psi.PsiMethod
import com.intellij.util.CollectionQuery
import com.intellij.util.Query

object OverridingMethodsSearch {
  @JvmStatic
  fun search(method: PsiMethod): Query<PsiMethod> {
    // The methods are filtered here, when search is called; the platform's query searches only
    // when it is run.
    val overriding =
      StandinNameIndex.getInstance(method.project).symbols().filterIsInstance<PsiMethod>().filter { candidate ->
        candidate != method && candidate.name == method.name && candidate.findSuperMethods().any { it.isEquivalentTo(method) }
      }
    return CollectionQuery(overriding)
  }
}
