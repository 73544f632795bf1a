// Stand-in for the IDE's module model (what Gradle sync builds): each folder of the project with a
// `src/main/AndroidManifest.xml` is one Android module, named after its folder.
package com.intellij.idea

import com.intellij.mock.MockComponentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Each module is a folder found by forFile and kept once per project. All its scopes are one
 * scope: the files under that folder, with no libraries or dependencies. The IDE's module scopes
 * differ in tests, libraries and dependencies.
 */
class StandinModule(private val project: Project, val dir: VirtualFile) : MockComponentManager(null, project), Module {
  val manifest: File
    get() = File(dir.path, "src/main/AndroidManifest.xml")

  override fun getProject(): Project = project

  override fun getName(): String = dir.name

  private val scope =
    object : GlobalSearchScope(project) {
      override fun contains(file: VirtualFile): Boolean = VfsUtilCore.isAncestor(dir, file, false)

      override fun isSearchInModuleContent(aModule: Module): Boolean = aModule == this@StandinModule

      override fun isSearchInLibraries(): Boolean = false
    }

  override fun getModuleScope(): GlobalSearchScope = scope

  override fun getModuleWithLibrariesScope(): GlobalSearchScope = scope

  override fun getModuleWithDependenciesScope(): GlobalSearchScope = scope

  override fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean): GlobalSearchScope = scope

  override fun getModuleWithDependentsScope(): GlobalSearchScope = scope

  override fun getModuleTestsWithDependentsScope(): GlobalSearchScope = scope

  override fun getModuleRuntimeScope(includeTests: Boolean): GlobalSearchScope = scope

  companion object {
    private val MODULES = Key.create<ConcurrentHashMap<String, StandinModule>>("standin.modules")

    /** The module of the nearest folder above [file] that holds `src/main/AndroidManifest.xml`. */
    fun forFile(file: VirtualFile, project: Project): StandinModule? {
      val dir = generateSequence(if (file.isDirectory) file else file.parent) { it.parent }
        .takeWhile { project.basePath == null || it.path.startsWith(project.basePath!!) }
        .firstOrNull { File(it.path, "src/main/AndroidManifest.xml").isFile } ?: return null
      val modules = (project as com.intellij.openapi.util.UserDataHolderEx).putUserDataIfAbsent(MODULES, ConcurrentHashMap())
      return modules.getOrPut(dir.path) { StandinModule(project, dir) }
    }
  }
}
