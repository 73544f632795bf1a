// Stand-in for the platform's ProjectUtil (com.intellij.openapi.project): the project's folder, and its modules.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}

val Project.modules: Array<Module>
  get() = ModuleManager.getInstance(this).modules
