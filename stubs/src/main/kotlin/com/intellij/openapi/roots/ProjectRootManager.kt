// Stand-in for the platform's project model roots (com.intellij.openapi.roots.ProjectRootManager): the
// stand-in host's project has one content root, its folder.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectRootManager private constructor(private val project: Project) {
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull(project.baseDir).toTypedArray()

  val fileIndex: ProjectFileIndex
    get() = ProjectFileIndex.getInstance(project)

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = ProjectRootManager(project)
  }
}
