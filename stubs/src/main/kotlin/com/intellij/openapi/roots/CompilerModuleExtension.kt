// Stand-in for the platform's module output folders (com.intellij.openapi.roots.CompilerModuleExtension):
// an Android module's Kotlin classes of its debug build, under its build folder.
package com.intellij.openapi.roots

import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File

class CompilerModuleExtension private constructor(private val dir: VirtualFile) {
  /**
   * A fixed folder under the module's folder, where the platform reads the output folder the
   * module's settings name.
   */
  val compilerOutputUrl: String
    get() = VirtualFileManager.constructUrl("file", File(dir.path, "build/tmp/kotlin-classes/debug").path)

  val compilerOutputPath: VirtualFile?
    get() = dir.findFileByRelativePath("build/tmp/kotlin-classes/debug")

  val compilerOutputUrlForTests: String
    get() = VirtualFileManager.constructUrl("file", File(dir.path, "build/tmp/kotlin-classes/debugUnitTest").path)

  val compilerOutputPathForTests: VirtualFile?
    get() = dir.findFileByRelativePath("build/tmp/kotlin-classes/debugUnitTest")

  companion object {
    @JvmStatic fun getInstance(module: Module): CompilerModuleExtension? = (module as? StandinModule)?.let { CompilerModuleExtension(it.dir) }
  }
}
