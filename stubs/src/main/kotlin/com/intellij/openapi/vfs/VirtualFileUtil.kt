// Stand-in for the platform's VirtualFile helpers of VirtualFileUtil.kt (com.intellij.openapi.vfs): the
// core jar's copy keeps only isFile, isTooLarge and originalFile, so this fuller copy comes first on the
// class path and adds a file's document and its text read and written (local files on the disk).
@file:JvmName("VirtualFileUtil")

package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.limits.FileSizeLimit
import com.intellij.testFramework.LightVirtualFileBase
import java.nio.file.Files
import java.nio.file.Paths

val VirtualFile.isFile: Boolean
  get() = isValid && !isDirectory

val VirtualFile.isTooLarge: Boolean
  get() = FileSizeLimit.isTooLarge(length, extension)

fun VirtualFile.originalFile(): VirtualFile? = (this as? LightVirtualFileBase)?.originalFile

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

/**
 * Local files are read as UTF-8 whatever their charset, and malformed bytes throw. The platform's
 * version honours the file's charset.
 */
fun VirtualFile.readText(): String = if (isInLocalFileSystem) Files.readString(Paths.get(path)) else String(contentsToByteArray(), Charsets.UTF_8)

fun VirtualFile.writeText(text: String) {
  Files.writeString(Paths.get(path), text)
}
