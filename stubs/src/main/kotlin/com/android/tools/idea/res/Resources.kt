// Stand-in for the Android IDE's resource repositories (com.android.tools.idea.res): a facet's
// resources live in the app's own namespace.
package com.android.tools.idea.res

import com.android.resources.ResourceNamespace
import org.jetbrains.android.facet.AndroidFacet

class StudioResourceRepositoryManager private constructor(val facet: AndroidFacet) {
  val namespace: ResourceNamespace
    get() = ResourceNamespace.RES_AUTO

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)
  }
}
