// Stand-in for the platform's reference search (com.intellij.psi.search.searches.ReferencesSearch): finds
// the words that name a class (its simple name) or a resource (`R.type.name` in code, `@type/name` in
// XML) in the Java, Kotlin and XML files of the scope.
package com.intellij.psi.search.searches

import com.android.tools.idea.res.psi.ResourceReferencePsiElement
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope

object ReferencesSearch {
  @JvmStatic
  fun search(element: PsiElement, scope: SearchScope): List<PsiReference> {
    val resource = (element as? ResourceReferencePsiElement)?.getResourceReference()
    // Any element other than a resource or a class gives an empty list here, while the platform's
    // search finds references to any element.
    val name = resource?.name ?: (element as? PsiClass)?.name ?: return emptyList()
    val word = Regex.escape(name)
    val patterns =
      if (resource != null) mapOf("xml" to Regex("@${resource.resourceType.getName()}/($word)\\b"), "code" to Regex("\\bR\\.${resource.resourceType.getName()}\\.($word)\\b"))
      else mapOf("xml" to Regex("\\b($word)\\b"), "code" to Regex("\\b($word)\\b"))
    val project = element.project
    val index = ProjectFileIndex.getInstance(project)
    val references = mutableListOf<PsiReference>()
    ProjectRootManager.getInstance(project).contentRoots.forEach { root ->
      VfsUtilCore.iterateChildrenRecursively(root, { !index.isExcluded(it) && !it.name.startsWith(".") }) { file ->
        val kind = when (file.extension) { "xml" -> "xml"; "java", "kt" -> "code"; else -> null }
        if (kind != null && (scope !is GlobalSearchScope || scope.contains(file))) {
          val psiFile = PsiManager.getInstance(project).findFile(file)
          psiFile?.text?.let { text ->
            patterns.getValue(kind).findAll(text).forEach { match ->
              val leaf = psiFile.findElementAt(match.groups[1]!!.range.first)
              if (leaf != null && leaf != element) references += Reference(leaf, element)
            }
          }
        }
        true
      }
    }
    return references
  }

  private class Reference(leaf: PsiElement, private val target: PsiElement) : PsiReferenceBase<PsiElement>(leaf, TextRange(0, leaf.textLength), true) {
    override fun resolve(): PsiElement = target
  }
}
