// Stand-in for the platform's project file index (com.intellij.openapi.roots.ProjectFileIndex): the
// stand-in host's project has one content root, its folder, and all of it is source but the build
// output folders, which are excluded; test sources are the test source sets' folders of the stand-in Gradle model.
package com.intellij.openapi.roots

import com.android.tools.idea.gradle.project.sync.StandinGradleBuild
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex private constructor(private val project: Project) {
  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    ProjectRootManager.getInstance(project).contentRoots.firstOrNull { VfsUtilCore.isAncestor(it, file, false) }

  fun isInContent(file: VirtualFile): Boolean = getContentRootForFile(file) != null

  /**
   * Every content file counts as source here; the platform counts only files under source roots.
   */
  fun isInSourceContent(file: VirtualFile): Boolean = isInContent(file)

  fun isExcluded(file: VirtualFile): Boolean {
    val root = getContentRootForFile(file) ?: return false
    // Fixed folder names stand for the exclusions here, where the platform reads each module's
    // excluded folders.
    return generateSequence(file) { it.parent }.takeWhile { it != root }.any { it.isDirectory && it.name in EXCLUDED }
  }

  /** Whether [file] is in a library: the project's folder holds none. */
  fun isInLibrary(file: VirtualFile): Boolean = getContentRootForFile(file) == null

  fun isInTestSourceContent(file: VirtualFile): Boolean =
    StandinGradleBuild.of(project).modules.any { it.isTest && FileUtil.isAncestor(it.dir.path, file.path, false) }

  companion object {
    private val EXCLUDED = setOf("build", ".gradle")

    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
