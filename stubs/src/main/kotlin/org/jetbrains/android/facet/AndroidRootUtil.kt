// Stand-in for the Android IDE's facet folders (org.jetbrains.android.facet.AndroidRootUtil): the stand-in
// host's modules have no build variants, so no resource overlay folders.
package org.jetbrains.android.facet

import com.intellij.openapi.vfs.VirtualFile

object AndroidRootUtil {
  @JvmStatic fun getResourceOverlayDirs(facet: AndroidFacet): List<VirtualFile> = emptyList()
}
