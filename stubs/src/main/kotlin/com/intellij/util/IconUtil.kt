// Stand-in for the platform's icon helpers (com.intellij.util.IconUtil): a file's icon, by its type.
package com.intellij.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * flags and project are ignored, where the platform uses the flags to add marks such as a
 * read-only lock.
 */
object IconUtil {
  /** The icon of [file]: a folder's, or its file type's. */
  @JvmStatic
  fun computeFileIcon(file: VirtualFile, flags: Int, project: Project?): Icon? =
    if (file.isDirectory) com.intellij.icons.AllIcons.Nodes.Folder else file.fileType.icon
}
