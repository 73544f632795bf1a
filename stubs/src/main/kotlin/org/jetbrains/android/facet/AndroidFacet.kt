// Stand-in for the Android IDE's Android facet of a module (org.jetbrains.android.facet.AndroidFacet):
// every module of the stand-in host has a manifest, so each has the facet.
package org.jetbrains.android.facet

import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key

class AndroidFacet private constructor(val module: Module) {
  companion object {
    private val KEY = Key.create<AndroidFacet>("standin.androidFacet")

    @JvmStatic fun getInstance(module: Module): AndroidFacet? = (module as? StandinModule)?.putUserDataIfAbsent(KEY, AndroidFacet(module))

    @JvmStatic fun getInstance(file: com.intellij.openapi.vfs.VirtualFile, project: com.intellij.openapi.project.Project): AndroidFacet? =
      StandinModule.forFile(file, project)?.let(::getInstance)

    @JvmField val ID = com.intellij.facet.FacetTypeId("android", ::getInstance)
  }
}
