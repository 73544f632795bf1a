// Stand-in for the Android IDE's resource PSI (com.android.tools.idea.res.psi): an element that stands
// for a resource, navigation items of resources, and the resolver from resources to their
// declarations. A file of a resource folder (`layout/main.xml`) stands for the resource it defines;
// the resolver finds no declarations.
package com.android.tools.idea.res.psi

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.resources.ResourceType
import com.android.utils.SdkUtils
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.FakePsiElement

class ResourceReferencePsiElement(private val delegate: PsiElement, private val resourceReference: ResourceReference) : FakePsiElement() {
  fun getResourceReference(): ResourceReference = resourceReference

  override fun getParent(): PsiElement = delegate

  override fun getName(): String = resourceReference.name

  companion object {
    /** The element itself, or the resource a file of a resource folder (such as `layout/`) defines. */
    @JvmStatic
    fun create(element: PsiElement): ResourceReferencePsiElement? {
      // This stub gives a result only for an element already of this type or a file in a resource
      // folder, while the IDE's version also resolves resource references in code and in XML
      // values.
      if (element is ResourceReferencePsiElement) return element
      val file = (element as? PsiFile)?.virtualFile ?: return null
      val type = ResourceType.fromClassName(file.parent?.name?.substringBefore('-') ?: return null) ?: return null
      return ResourceReferencePsiElement(element, ResourceReference(ResourceNamespace.RES_AUTO, type, SdkUtils.fileNameToResourceName(file.name)))
    }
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
