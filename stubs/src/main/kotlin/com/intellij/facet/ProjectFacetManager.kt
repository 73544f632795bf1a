// Stand-in for the platform's facets (com.intellij.facet): a facet type finds its facet on a module, and
// the project's facets of a type are those of the modules that have one.
package com.intellij.facet

import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

class FacetTypeId<F : Any>(val id: String, val facetOf: (Module) -> F?)

class ProjectFacetManager private constructor(private val project: Project) {
  /** The facets of [typeId] of the project's modules: each folder with `src/main/AndroidManifest.xml`. */
  fun <F : Any> getFacets(typeId: FacetTypeId<F>): List<F> {
    val base = project.basePath?.let { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it) } ?: return emptyList()
    val modules = mutableListOf<Module>()
    VfsUtilCore.iterateChildrenRecursively(base, { it.name != "build" && !it.name.startsWith(".") }) { file: VirtualFile ->
      if (file.name == "AndroidManifest.xml" && file.parent?.name == "main") StandinModule.forFile(file, project)?.let { modules += it }
      true
    }
    return modules.distinct().mapNotNull(typeId.facetOf)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFacetManager = ProjectFacetManager(project)
  }
}
