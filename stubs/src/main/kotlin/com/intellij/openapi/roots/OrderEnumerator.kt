// Stand-in for the platform's module dependency roots (com.intellij.openapi.roots.OrderEnumerator): the
// stand-in host's modules have no Gradle build to name their libraries, so they have no class roots.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class OrderEnumerator private constructor() {
  fun withoutSdk(): OrderEnumerator = this

  fun recursively(): OrderEnumerator = this

  fun classes(): OrderRootsEnumerator = OrderRootsEnumerator()

  class OrderRootsEnumerator {
    // Always empty here, where the platform lists the modules' class roots.
    val roots: Array<VirtualFile>
      get() = VirtualFile.EMPTY_ARRAY
  }

  companion object {
    @JvmStatic fun orderEntries(module: Module): OrderEnumerator = OrderEnumerator()
  }
}
