// Stand-in for the Android IDE's rendering configuration (com.android.tools.configurations): the
// resources a file of a module is resolved against.
package com.android.tools.configurations

import com.android.ide.common.resources.ResourceResolver
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.intellij.openapi.module.Module
import org.jetbrains.android.facet.AndroidFacet

class Configuration(val module: Module) {
  val resourceResolver: ResourceResolver
    get() = ResourceResolver(StudioResourceRepositoryManager.getInstance(AndroidFacet.getInstance(module)!!).appResources)
}
