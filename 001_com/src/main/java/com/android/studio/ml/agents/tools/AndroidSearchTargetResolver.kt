/*
 * Maps PSI elements and navigation items to Android resource declarations and search targets. Each
 * element-based method first turns the element into a ResourceReferencePsiElement, either directly
 * or through a field of an R inner class. When that fails, the method returns null to mark
 * non-resource input, and the annotated methods need a read lock.
 */
package com.android.studio.ml.agents.tools

import com.android.ide.common.rendering.api.ResourceReference
import com.android.resources.ResourceType
import com.android.tools.idea.databinding.findusages.getDataBindingSearchTargets
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.res.psi.AndroidResourceToPsiResolver
import com.android.tools.idea.res.psi.ResourceNavigationItem
import com.android.tools.idea.res.psi.ResourceReferencePsiElement
import com.android.tools.idea.util.getAndroidFacet
import com.google.aiplugin.agents.tools.search.SearchTargetResolver
import com.intellij.navigation.NavigationItem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.util.concurrency.annotations.RequiresReadLock

/** Android-specific implementation of [SearchTargetResolver]. Handles resource resolution. */
class AndroidSearchTargetResolver : SearchTargetResolver {

  @RequiresReadLock
  override fun resolveResource(navigationItem: NavigationItem): PsiElement? {
    // Only resource navigation items resolve, and every other item yields null.
    return if (navigationItem is ResourceNavigationItem) {
      AndroidResourceToPsiResolver.getInstance()
        .resolveToDeclaration(navigationItem.getResource(), navigationItem.getProject())
    } else {
      null
    }
  }

  @RequiresReadLock
  override fun resolveDeclarations(element: PsiElement): List<PsiElement>? {
    // Returns null rather than an empty list, so the caller knows the element is not a resource.
    val resourceReference = tryCreateResourceReference(element) ?: return null
    return AndroidResourceToPsiResolver.getInstance()
      .getGotoDeclarationTargets(resourceReference.getResourceReference(), element)
      .toList()
  }

  @RequiresReadLock
  override fun resolveSearchTargets(element: PsiElement): List<PsiElement>? {
    val resourceReference = tryCreateResourceReference(element) ?: return null
    // The resource reference itself goes first, followed by any data-binding targets derived from
    // it.
    val dataBindingTargets = getDataBindingSearchTargets(resourceReference)
    val targets = mutableListOf<PsiElement>()
    targets.add(resourceReference)
    targets.addAll(dataBindingTargets)
    return targets
  }

  @RequiresReadLock
  override fun guessType(element: PsiElement): String? {
    return if (tryCreateResourceReference(element) != null) "resource" else null
  }

  @RequiresReadLock
  private fun tryCreateResourceReference(element: PsiElement): ResourceReferencePsiElement? {
    // The library factory is tried first, and the manual R-field path below is only a fallback.
    ResourceReferencePsiElement.create(element)?.let {
      return it
    }

    if (element is PsiField) {
      // If it's a field with a holder class which corresponds to a resource type, create an
      // ResourceReferencePsiElement ourselves (e.g. "R.drawable.foo").
      val containingClass = element.containingClass ?: return null
      // For example, field foo in R.drawable: the class name "drawable" maps to a ResourceType and
      // the outer class is R, so the result is (namespace, DRAWABLE, foo). An unknown class name
      // or a class not nested in R gives null.
      val resourceType =
        containingClass.name?.let { ResourceType.fromClassName(it) } ?: return null
      if (containingClass.containingClass?.name != "R") return null
      // Without an Android facet no namespace is known, so the field is not treated as a resource.
      val namespace =
        getAndroidFacet(element)?.let {
          StudioResourceRepositoryManager.getInstance(it).namespace
        } ?: return null
      return ResourceReferencePsiElement(
        element,
        ResourceReference(namespace, resourceType, element.name),
      )
    }
    return null
  }

  /**
   * Delegates unchanged to the interface's default implementation.
   */
  override fun getEffectiveQualifiedName(element: PsiElement): String? {
    return super.getEffectiveQualifiedName(element)
  }
}
