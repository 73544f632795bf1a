// Stand-in for the Android IDE's resource repositories (com.android.tools.idea.res): a facet's
// resources, in the app's own namespace, read from its module's `src/main/res` folder.
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.resources.ResourceItem
import com.android.ide.common.resources.ResourceRepository
import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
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

  /** The framework's resources: none, as the stand-in host has no Android SDK. */
  fun getFrameworkResources(languages: Set<String>): ResourceRepository? = null

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)

    @JvmStatic fun getModuleResources(facet: AndroidFacet): ResourceRepository = getInstance(facet).moduleResources

    @JvmStatic fun getInstance(module: Module): StudioResourceRepositoryManager? = AndroidFacet.getInstance(module)?.let(::getInstance)
  }
}

/** The file that defines [item]. */
fun getSourceAsVirtualFile(item: ResourceItem): VirtualFile? = IdeResourcesUtil.getSourceAsVirtualFile(item)

object IdeResourcesUtil {
  @JvmStatic fun getSourceAsVirtualFile(item: ResourceItem): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(item.source)

  /** The namespaces an XML file's root tag declares, by prefix. */
  @JvmStatic
  fun getNamespaceResolver(file: PsiFile): ResourceNamespace.Resolver {
    val root = (file as? XmlFile)?.rootTag
    return ResourceNamespace.Resolver { prefix -> root?.getAttributeValue("xmlns:$prefix") }
  }

  /** Whether [dir] is a module's resource folder, `src/<source set>/res`. */
  @JvmStatic
  fun isResourceDirectory(dir: com.intellij.psi.PsiDirectory, searchInLibraries: Boolean): Boolean =
    dir.name == "res" && dir.parentDirectory?.parentDirectory?.name == "src"

  /** Whether [dir] is a folder of kind [folderTypeName] (such as `layout`, also `layout-land`) in a resource folder. */
  @JvmStatic
  fun isResourceSubdirectory(dir: com.intellij.psi.PsiDirectory, folderTypeName: String, searchInLibraries: Boolean): Boolean =
    com.android.resources.ResourceFolderType.getFolderType(dir.name)?.getName() == folderTypeName &&
      dir.parentDirectory?.let { isResourceDirectory(it, searchInLibraries) } == true
}
