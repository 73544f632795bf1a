// Stand-in for the platform's VCS roots (com.intellij.openapi.vcs.ProjectLevelVcsManager): a file's root
// is the nearest folder at or above it that holds a Git repository (.git); Git adds new files with
// `git add`.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class ProjectLevelVcsManager private constructor(private val project: Project) {
  fun getVcsRootObjectFor(file: VirtualFile?): VcsRoot? = gitRoot(file)?.let { VcsRoot(GIT, it) }

  fun getVcsFor(file: VirtualFile?): AbstractVcs? = getVcsRootObjectFor(file)?.vcs

  /** The Git root of the project's folder, if any. */
  val allVcsRootsDoNotUse: Array<VcsRoot>
    get() = listOfNotNull(getVcsRootObjectFor(project.baseDir)).toTypedArray()

  companion object {
    private val GIT =
      AbstractVcs("Git") { files ->
        files.groupBy { gitRoot(it) }.forEach { (root, group) ->
          if (root != null) ProcessBuilder(listOf("git", "add", "--") + group.map { it.path }).directory(File(root.path)).start().waitFor()
        }
      }

    private fun gitRoot(file: VirtualFile?): VirtualFile? =
      generateSequence(if (file?.isDirectory == true) file else file?.parent) { it.parent }.firstOrNull { it.findChild(".git") != null }

    @JvmStatic fun getInstance(project: Project): ProjectLevelVcsManager = ProjectLevelVcsManager(project)
  }
}

/** A version control system, by name, and how it puts new files under version control. */
open class AbstractVcs(val name: String, private val addFiles: ((List<VirtualFile>) -> Unit)? = null) {
  val checkinEnvironment: CheckinEnvironment?
    get() = addFiles?.let { add -> CheckinEnvironment { files -> add(files); emptyList() } }
}

fun interface CheckinEnvironment {
  /** Puts [files] under version control; the errors. */
  fun scheduleUnversionedFilesForAddition(files: List<VirtualFile>): List<Exception>
}

/** A folder under version control, and its system. */
class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)
