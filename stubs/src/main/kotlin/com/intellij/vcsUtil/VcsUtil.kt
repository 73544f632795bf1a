// Stand-in for the platform's VCS helpers (com.intellij.vcsUtil.VcsUtil): paths of files.
package com.intellij.vcsUtil

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object VcsUtil {
  @JvmStatic fun getFilePath(file: File): FilePath = FilePath(FileUtil.toSystemIndependentName(file.absolutePath), file.isDirectory)

  @JvmStatic fun getFilePath(file: VirtualFile): FilePath = FilePath(file.path, file.isDirectory)
}
