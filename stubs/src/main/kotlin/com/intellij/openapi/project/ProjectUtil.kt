// Stand-in for the platform's ProjectUtil (com.intellij.openapi.project): the project's folder.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}
