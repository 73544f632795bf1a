// Stand-in for the Android IDE's resource PSI (com.android.tools.idea.res.psi): an element that stands
// for a resource, navigation items of resources, and the resolver from resources to their
// declarations. The stand-in host's project has no Android modules, so no resource is declared and
// no element is recognized as one by itself.
package com.android.tools.idea.res.psi

import com.android.ide.common.rendering.api.ResourceReference
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement

class ResourceReferencePsiElement(private val delegate: PsiElement, private val resourceReference: ResourceReference) : FakePsiElement() {
  fun getResourceReference(): ResourceReference = resourceReference

  override fun getParent(): PsiElement = delegate

  override fun getName(): String = resourceReference.name

  companion object {
    @JvmStatic fun create(element: PsiElement): ResourceReferencePsiElement? = element as? ResourceReferencePsiElement
  }
}

interface ResourceNavigationItem : NavigationItem {
  fun getResource(): ResourceReference

  fun getProject(): Project
}

class AndroidResourceToPsiResolver private constructor() {
  fun resolveToDeclaration(resource: ResourceReference, project: Project): PsiElement? = null

  fun getGotoDeclarationTargets(resourceReference: ResourceReference, context: PsiElement): Array<PsiElement> = emptyArray()

  companion object {
    private val INSTANCE = AndroidResourceToPsiResolver()

    @JvmStatic fun getInstance(): AndroidResourceToPsiResolver = INSTANCE
  }
}
