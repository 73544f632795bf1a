// Stand-in for the Android IDE's class loader overlays (org.jetbrains.android.uipreview): the folders of
// freshly compiled classes that renders of a module load before its build output (the stand-in
// renderer loads no classes, so they are only kept).
package org.jetbrains.android.uipreview

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class ModuleClassLoaderOverlays private constructor() {
  private val paths = mutableListOf<Path>()
  private var nonPersistent: Path? = null

  @Synchronized
  fun pushOverlayPath(path: Path) {
    paths.add(0, path)
  }

  /** An overlay of generated code, which replaces the previous one. */
  @Synchronized
  fun pushNonPersistentOverlayPath(path: Path) {
    nonPersistent?.let(paths::remove)
    nonPersistent = path
    paths.add(0, path)
  }

  companion object {
    private val INSTANCES = ConcurrentHashMap<Module, ModuleClassLoaderOverlays>()

    @JvmStatic fun getInstance(buildTarget: BuildTargetReference): ModuleClassLoaderOverlays = INSTANCES.getOrPut(buildTarget.module) { ModuleClassLoaderOverlays() }
  }
}
