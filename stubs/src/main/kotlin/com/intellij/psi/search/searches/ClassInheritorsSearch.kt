// Stand-in for the Java plug-in's search of a class's inheritors
// (com.intellij.psi.search.searches.ClassInheritorsSearch): the project's classes, found by the name
// index, in the scope, that extend or implement the one searched.
package com.intellij.psi.search.searches

import com.intellij.idea.StandinNameIndex
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.CollectionQuery
import com.intellij.util.Query

/**
 * The classes are filtered here, when search is called; the platform's query searches only when it
 * is run.
 */
object ClassInheritorsSearch {
  @JvmStatic
  fun search(aClass: PsiClass, scope: GlobalSearchScope, checkDeep: Boolean): Query<PsiClass> =
    CollectionQuery(
      StandinNameIndex.getInstance(aClass.project).classes().filterIsInstance<PsiClass>().filter {
        StandinNameIndex.inScope(it, scope) && it.isInheritor(aClass, checkDeep)
      }
    )
}
