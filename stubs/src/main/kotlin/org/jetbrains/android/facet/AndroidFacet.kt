// Stand-in for the Android IDE's Android facet of a module (org.jetbrains.android.facet.AndroidFacet):
// every module of the stand-in host has a manifest, so each has the facet; a Gradle module whose folder
// holds src/main/AndroidManifest.xml has the facet of that folder's module.
package org.jetbrains.android.facet

import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

class AndroidFacet private constructor(val module: Module) {
  companion object {
    private val KEY = Key.create<AndroidFacet>("standin.androidFacet")

    @JvmStatic fun getInstance(module: Module): AndroidFacet? =
      when (module) {
        is StandinModule -> module.putUserDataIfAbsent(KEY, AndroidFacet(module))
        is StandinGradleModule -> LocalFileSystem.getInstance().findFileByIoFile(File(module.dir, "src/main/AndroidManifest.xml"))?.let { getInstance(it, module.project) }
        else -> null
      }

    @JvmStatic fun getInstance(file: com.intellij.openapi.vfs.VirtualFile, project: com.intellij.openapi.project.Project): AndroidFacet? =
      StandinModule.forFile(file, project)?.let(::getInstance)

    @JvmField val ID = com.intellij.facet.FacetTypeId("android", ::getInstance)
  }
}
