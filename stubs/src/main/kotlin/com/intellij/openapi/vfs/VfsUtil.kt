// Stand-in for the platform's VFS helpers (com.intellij.openapi.vfs.VfsUtil): files by their path, the
// local file of a jar's root, folders made, files and folders copied on disk, a file's text read and written.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

object VfsUtil {
  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? =
    if (refreshIfNeeded) LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) else LocalFileSystem.getInstance().findFileByIoFile(file)

  @JvmStatic fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? = findFileByIoFile(path.toFile(), refreshIfNeeded)

  @JvmStatic
  fun getLocalFile(file: VirtualFile): VirtualFile =
    if (file.fileSystem.protocol == StandardFileSystems.JAR_PROTOCOL) LocalFileSystem.getInstance().findFileByPath(file.path.substringBefore("!/")) ?: file else file

  /** The folder at [path], made with its parents where missing. */
  @JvmStatic fun createDirectoryIfMissing(path: String): VirtualFile? = File(path).also { it.mkdirs() }.let { LocalFileSystem.getInstance().findFileByIoFile(it) }

  /** Copies [file] (a folder with all it holds) into [toDir], under its own name. */
  @JvmStatic
  fun copy(requestor: Any?, file: VirtualFile, toDir: VirtualFile): VirtualFile = LocalFileSystem.getInstance().copyFile(requestor, file, toDir, file.name)

  @JvmStatic
  fun copyFile(requestor: Any?, file: VirtualFile, toDir: VirtualFile, newName: String): VirtualFile {
    val target = File(toDir.path, newName)
    java.nio.file.Files.copy(java.nio.file.Paths.get(file.path), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target)!!
  }

  @JvmStatic fun loadText(file: VirtualFile): String = VfsUtilCore.loadText(file)

  /** Writes [text] to [file], and reloads its open document. */
  @JvmStatic
  fun saveText(file: VirtualFile, text: String) {
    // Here the text is written as UTF-8 straight to the disk path. The platform's saveText encodes
    // it with the file's charset and writes it through the VFS.
    file.writeText(text)
    LocalFileSystem.getInstance().refreshFiles(listOf(file))
  }
}
