/*
 * Converts VCS changes into FileChange records tagged with the service's session id, on the IO
 * dispatcher because revision content is loaded. Each change is mapped on its own; a change with
 * no file, or whose content or diff fails, is logged and dropped, so the result can be shorter
 * than the input.
 */
package com.android.studio.ml.vcs

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fileChangesFrom(
  changes: Collection<Change>,
  service: CodeChangeService,
): List<FileChange> = withContext(Dispatchers.IO) {
  changes.mapNotNull { change ->
    val file = (change.afterRevision ?: change.beforeRevision)?.file
    if (file == null) {
      thisLogger().error("Change has no revision file: $change")
      null
    } else {
      val vf =
        change.virtualFile
          ?: LocalFileSystem.getInstance().findFileByPath(file.path)
      val path = Paths.get(file.path)
      try {
        // A missing before revision marks a new file and a missing after revision a deletion; the
        // missing side gives null content to the diff.
        FileChange(
          trajectoryId = service.sessionId,
          path = path,
          virtualFile = vf,
          diffInfo =
            getDiffInfo(
              change.beforeRevision?.content,
              change.afterRevision?.content,
            ),
          isNewFile = change.beforeRevision == null,
          isDeletion = change.afterRevision == null,
        )
      } catch (t: Throwable) {
        thisLogger().warn("Failed to load content or build diff for change $change", t)
        null
      }
    }
  }
}
