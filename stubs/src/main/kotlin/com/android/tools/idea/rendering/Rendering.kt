// Stand-in for the Android IDE's rendering helpers (com.android.tools.idea.rendering): what a render
// is for (a module's build output), success of a result, and the render cache (none here).
package com.android.tools.idea.rendering

import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

open class BuildTargetReference(val module: Module) {
  companion object {
    @JvmStatic fun from(module: Module, file: VirtualFile): BuildTargetReference = BuildTargetReference(module)
  }
}

object AndroidBuildTargetReference {
  @JvmStatic fun from(facet: AndroidFacet, file: VirtualFile): BuildTargetReference = BuildTargetReference(facet.module)
}

val RenderResult.isSuccess: Boolean
  get() = renderResult.isSuccess && !logger.hasErrors()

object RenderUtils {
  /** The stand-in renderer keeps no cache. */
  @JvmStatic fun clearCache(configurations: List<Configuration>) {}
}
