// Stand-in for the Android IDE's resource repositories (com.android.tools.idea.res): a facet's
// resources, in the app's own namespace, read from its module's `src/main/res` folder.
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.resources.ResourceItem
import com.android.ide.common.resources.ResourceRepository
import com.intellij.idea.StandinModule
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.jetbrains.android.facet.AndroidFacet

class StudioResourceRepositoryManager private constructor(val facet: AndroidFacet) {
  val namespace: ResourceNamespace
    get() = ResourceNamespace.RES_AUTO

  /** The module's own resources. */
  val moduleResources: ResourceRepository
    get() = ResourceRepository.read(listOfNotNull((facet.module as? StandinModule)?.let { File(it.dir.path, "src/main/res") }))

  /** The resources the app sees: the module's own, as the stand-in host's modules have no libraries. */
  val appResources: ResourceRepository
    get() = moduleResources

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)
  }
}

/** The file that defines [item]. */
fun getSourceAsVirtualFile(item: ResourceItem): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(item.source)
