// Stand-in for the platform's local file system (com.intellij.openapi.vfs.LocalFileSystem): the
// core's CoreLocalFileSystem, which the stand-in host creates as this class. It reads the disk on
// each lookup, so a refresh only reloads the open documents and the PSI of files changed on disk, as the IDE's does;
// creating, copying and deleting go straight to the disk.
package com.intellij.openapi.vfs

import com.intellij.idea.StandinFileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.local.CoreLocalFileSystem
import java.io.File

open class LocalFileSystem : CoreLocalFileSystem() {
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)?.also(::reloadDocument)

  fun refreshAndFindFileByNioFile(path: java.nio.file.Path): VirtualFile? = findFileByNioFile(path)?.also(::reloadDocument)

  fun refreshFiles(files: Iterable<VirtualFile>) = files.forEach(::reloadDocument)

  private fun reloadDocument(file: VirtualFile) {
    val manager = FileDocumentManager.getInstance()
    val document = manager.getCachedDocument(file)
    val text = document?.text
    document?.let { if (!manager.isDocumentUnsaved(it)) manager.reloadFromDisk(it, null) }
    if (document == null || document.text != text) StandinFileDocumentManager.reloadPsi(file)
  }

  /** Deletes the file, or the folder with all it holds. */
  override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
    // The result of deleteRecursively is dropped here, so a delete that fails passes silently. The
    // platform's local file system throws an IOException instead.
    java.nio.file.Paths.get(vFile.path).toFile().deleteRecursively()
  }

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile =
    findFileByNioFile(java.nio.file.Files.createDirectories(java.nio.file.Paths.get(vDir.path, dirName)))!!

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile =
    findFileByNioFile(java.nio.file.Files.createFile(java.nio.file.Paths.get(vDir.path, fileName)))!!

  /** Copies the file, or the folder with all it holds, into [newParent] as [copyName]. */
  override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile {
    val target = java.nio.file.Paths.get(newParent.path, copyName)
    java.nio.file.Paths.get(virtualFile.path).toFile().copyRecursively(target.toFile(), overwrite = true)
    return findFileByNioFile(target)!!
  }

  companion object {
    @JvmStatic
    fun getInstance(): LocalFileSystem = VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL) as LocalFileSystem
  }
}

/** Stand-in for the platform's jar file system: the core's, as the application environment holds it. */
object JarFileSystem {
  @JvmStatic fun getInstance(): VirtualFileSystem = VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.JAR_PROTOCOL)
}
