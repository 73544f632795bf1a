// Stand-in for the Android IDE's data binding classes of a module (com.android.tools.idea.databinding.module):
// the stand-in host's modules have no Gradle build that turns data or view binding on, so none is generated.
package com.android.tools.idea.databinding.module

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import org.jetbrains.android.facet.AndroidFacet

class BindingLayout(val file: VirtualFile)

class BindingLayoutGroup(val layouts: List<BindingLayout>)

class LayoutBindingModuleCache private constructor(private val facet: AndroidFacet) {
  fun getLightBindingClasses(filter: (BindingLayoutGroup) -> Boolean): List<PsiClass> = emptyList()

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): LayoutBindingModuleCache = LayoutBindingModuleCache(facet)
  }
}
