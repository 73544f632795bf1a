// Stand-in for the platform's project file index (com.intellij.openapi.roots.ProjectFileIndex): the
// stand-in host's project has one content root, its folder, and all of it is source but the build
// output folders, which are excluded.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex private constructor(private val project: Project) {
  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    ProjectRootManager.getInstance(project).contentRoots.firstOrNull { VfsUtilCore.isAncestor(it, file, false) }

  fun isInContent(file: VirtualFile): Boolean = getContentRootForFile(file) != null

  fun isInSourceContent(file: VirtualFile): Boolean = isInContent(file)

  fun isExcluded(file: VirtualFile): Boolean {
    val root = getContentRootForFile(file) ?: return false
    return generateSequence(file) { it.parent }.takeWhile { it != root }.any { it.isDirectory && it.name in EXCLUDED }
  }

  companion object {
    private val EXCLUDED = setOf("build", ".gradle")

    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
