// Stand-in for the platform's ProjectUtil (com.intellij.openapi.project): the project's folder, its modules, and a
// module's folder.
package com.intellij.openapi.project

import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}

val Project.modules: Array<Module>
  get() = ModuleManager.getInstance(this).modules

/**
 * Other module kinds give null here, where the platform looks at the module's content roots.
 */
fun Module.guessModuleDir(): VirtualFile? =
  when (this) {
    is StandinModule -> dir
    is StandinGradleModule -> LocalFileSystem.getInstance().findFileByIoFile(dir)
    else -> null
  }
