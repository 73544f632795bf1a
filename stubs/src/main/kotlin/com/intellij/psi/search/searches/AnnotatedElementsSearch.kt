// Stand-in for the Java plug-in's search of annotated elements
// (com.intellij.psi.search.searches.AnnotatedElementsSearch): the project's methods, found by the name
// index, in the scope, that carry the annotation searched.
package com.intellij.psi.search.searches

import com.intellij.idea.StandinNameIndex
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.util.CollectionQuery
import com.intellij.util.Query

object AnnotatedElementsSearch {
  @JvmStatic
  fun searchPsiMethods(annotationClass: PsiClass, scope: SearchScope): Query<PsiMethod> {
    val name = annotationClass.qualifiedName ?: return CollectionQuery(emptyList())
    return CollectionQuery(
      StandinNameIndex.getInstance(annotationClass.project).symbols().filterIsInstance<PsiMethod>().filter {
        StandinNameIndex.inScope(it, scope as? GlobalSearchScope) && it.hasAnnotation(name)
      }
    )
  }
}
