// Stand-in for the platform's VirtualFile helpers (com.intellij.openapi.vfs.VfsUtil): folders made
// on the disk, files and folders copied, files found by path.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object VfsUtil {
  /** The folder at [directoryPath], made with its parents where missing. */
  @JvmStatic
  fun createDirectoryIfMissing(directoryPath: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(Paths.get(directoryPath)))

  /** Copies [file] (a folder with all it holds) into [toDir], under its own name. */
  @JvmStatic
  fun copy(requestor: Any?, file: VirtualFile, toDir: VirtualFile): VirtualFile = LocalFileSystem.getInstance().copyFile(requestor, file, toDir, file.name)

  @JvmStatic
  fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)
}
