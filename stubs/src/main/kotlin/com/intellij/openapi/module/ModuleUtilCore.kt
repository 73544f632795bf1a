// Stand-in for the platform's module lookup (com.intellij.openapi.module.ModuleUtilCore): a file belongs
// to the stand-in host's module of the nearest folder with an Android manifest, if any.
package com.intellij.openapi.module

import com.intellij.idea.StandinModule
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? = StandinModule.forFile(file, project)
}
