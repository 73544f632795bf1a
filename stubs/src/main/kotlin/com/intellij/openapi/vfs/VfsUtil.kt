// Stand-in for the platform's VFS helpers (com.intellij.openapi.vfs.VfsUtil): files by their path.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtil {
  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? =
    if (refreshIfNeeded) LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) else LocalFileSystem.getInstance().findFileByIoFile(file)
}
