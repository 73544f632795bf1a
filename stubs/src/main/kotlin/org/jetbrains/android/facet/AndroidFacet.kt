// Stand-in for the Android IDE's Android facet of a module (org.jetbrains.android.facet.AndroidFacet):
// the stand-in host's project has no Android modules, so no module has the facet.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module

class AndroidFacet private constructor(val module: Module) {
  companion object {
    @JvmStatic fun getInstance(module: Module): AndroidFacet? = null
  }
}
