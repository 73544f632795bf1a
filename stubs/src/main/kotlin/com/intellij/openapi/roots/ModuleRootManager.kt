// Stand-in for the platform's module roots (com.intellij.openapi.roots.ModuleRootManager): a stand-in
// module's content root is its folder.
package com.intellij.openapi.roots

import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager private constructor(private val module: Module) {
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull((module as? StandinModule)?.dir).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
