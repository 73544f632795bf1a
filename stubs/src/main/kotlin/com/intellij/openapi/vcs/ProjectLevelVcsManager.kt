// Stand-in for the platform's VCS roots (com.intellij.openapi.vcs.ProjectLevelVcsManager): a file's root
// is the nearest folder at or above it that holds a Git repository (.git).
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectLevelVcsManager private constructor(private val project: Project) {
  fun getVcsRootObjectFor(file: VirtualFile?): VcsRoot? {
    var dir = if (file?.isDirectory == true) file else file?.parent
    while (dir != null) {
      if (dir.findChild(".git") != null) return VcsRoot(GIT, dir)
      dir = dir.parent
    }
    return null
  }

  companion object {
    private val GIT = AbstractVcs("Git")

    @JvmStatic fun getInstance(project: Project): ProjectLevelVcsManager = ProjectLevelVcsManager(project)
  }
}

/** A version control system, by name. */
open class AbstractVcs(val name: String)

/** A folder under version control, and its system. */
class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)
