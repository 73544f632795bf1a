// Stand-in for the platform's module lookup (com.intellij.openapi.module.ModuleUtilCore): the
// stand-in host's project is one folder without modules, so no file belongs to a module.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? = null
}
