// Stand-in for the IDE's record of a file an agent changed (com.android.tools.idea.studiobot.FileChange),
// as agent invocations carry it.
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

data class FileChange(
  val trajectoryId: String,
  val path: Path,
  val virtualFile: VirtualFile?,
  val diffInfo: DiffInfo,
  val isNewFile: Boolean,
  val isDeletion: Boolean = false,
  val originalContent: String? = diffInfo.before,
  val newContent: String? = diffInfo.after,
)

/** A change of a file's text: the unified diff, the lines added and removed, and the text before and after. */
@kotlinx.serialization.Serializable
data class DiffInfo(val diffString: String?, val plus: Int?, val minus: Int?, val before: String?, val after: String?) {
  /** The hunks of [diffString]. */
  val chunks: List<DiffChunk>
    get() = diffString?.let { DiffChunk.parse(it) } ?: emptyList()
}

/** A hunk of a file's diff. */
typealias DiffChunk = com.android.tools.diff.DiffChunk

typealias LineType = com.android.tools.diff.LineType
