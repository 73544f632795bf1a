/*
 * Builds FileChange records for unversioned files, treating each as newly added by diffing its
 * current document text against null content. Directories and binary files are skipped quietly,
 * while files lacking a virtual file, NIO path or document are skipped with an error log.
 */
package com.android.studio.ml.vcs

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.toNioPathOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unversionedFileChanges(
  unversionedFiles: List<FilePath>,
  service: CodeChangeService,
): List<FileChange> = withContext(Dispatchers.IO) {
  val result = mutableListOf<FileChange>()
  for (filePath in unversionedFiles) {
    // Directories are checked on the path first, then again on the resolved virtual file.
    if (filePath.isDirectory) {
      continue
    }
    val vf = filePath.virtualFile
    if (vf == null) {
      thisLogger().error("Unversioned file has no virtual file: $filePath")
      continue
    }
    if (vf.isDirectory) {
      continue
    }
    if (vf.fileType.isBinary) {
      continue
    }
    val path = vf.toNioPathOrNull()
    if (path == null) {
      thisLogger().error("Unversioned file has no NIO path: $vf")
      continue
    }
    // Document lookup must run inside a read action; the document can hold unsaved editor edits as
    // well as disk content.
    val document =
      readAction {
        vf.findDocument()
      }
    if (document == null) {
      thisLogger().error("Unversioned file has no document: $vf")
      continue
    }
    // Null before-content makes the whole text show up as added lines.
    val diffInfo = getDiffInfo(null, document.text)
    result +=
      FileChange(
        trajectoryId = service.sessionId,
        path = path,
        virtualFile = vf,
        diffInfo = diffInfo,
        isNewFile = true,
      )
  }
  result
}
