/*
 * Represents one chat conversation as a read-only in-memory virtual file whose identity, path and
 * URL all come from conversationId; renaming shows a shortened title, while title returns the full
 * one.
 */
package com.google.studiobot.host.trajectory

import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.LightVirtualFile
import javax.swing.Icon

internal class TrajectoryVirtualFile(val conversationId: String) : LightVirtualFile("Agent Chat") {
  private var fullTitle: String? = null

  @Volatile
  var agentTabIcon: javax.swing.Icon? = null

  init {
    isWritable = false
  }

  /**
   * Until updateTitleAndRename runs, this falls back to the file name, initially "Agent Chat".
   */
  val title: String
    get() = fullTitle ?: name

  fun updateTitleAndRename(newTitle: String) {
    fullTitle = newTitle

    // The file name shows a shortened title; the full title is kept in fullTitle
    val truncatedTitle = StringUtil.shortenTextWithEllipsis(newTitle, 20, 0)

    // Writability is lifted only around the rename and restored in finally, even if rename throws.
    val wasWritable = isWritable
    isWritable = true
    try {
      rename(this, truncatedTitle)
    } finally {
      isWritable = wasWritable
    }
  }

  override fun getFileSystem(): TrajectoryFileSystem =
      VirtualFileManager.getInstance().getFileSystem("trajectory")
          as TrajectoryFileSystem

  override fun getPath(): String = conversationId

  override fun getUrl(): String = "trajectory://$conversationId"

  /**
   * Only conversationId counts, so title and icon never affect equality.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TrajectoryVirtualFile) return false
    return conversationId == other.conversationId
  }

  override fun hashCode(): Int = conversationId.hashCode()
}
