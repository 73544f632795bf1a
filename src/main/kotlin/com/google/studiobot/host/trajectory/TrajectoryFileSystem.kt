package com.google.studiobot.host.trajectory

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap

/** The trajectory:// files: each path is a conversation's id, and its file opens the conversation in an editor tab. */
class TrajectoryFileSystem : DeprecatedVirtualFileSystem() {
  /**
   * computeIfAbsent on this map creates at most one file per id, even when two lookups of the same
   * id run at once.
   */
  private val files = ConcurrentHashMap<String, TrajectoryVirtualFile>()

  override fun getProtocol(): String = PROTOCOL

  override fun findFileByPath(path: String): VirtualFile = fileOf(path)

  /** The file of conversation [conversationId]. */
  internal fun fileOf(conversationId: String): TrajectoryVirtualFile = files.computeIfAbsent(conversationId, ::TrajectoryVirtualFile)

  override fun refresh(asynchronous: Boolean) {}

  override fun refreshAndFindFileByPath(path: String): VirtualFile = findFileByPath(path)

  /**
   * Dropping the entry means the next lookup of that path builds a fresh file.
   */
  override fun deleteFile(requestor: Any?, file: VirtualFile) {
    files.remove(file.path)
  }

  override fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile) = throw UnsupportedOperationException("A conversation has no folder")

  override fun renameFile(requestor: Any?, file: VirtualFile, newName: String) {}

  companion object {
    const val PROTOCOL = "trajectory"

    /**
     * The cast throws when no file system of this class is registered for the protocol.
     */
    fun getInstance(): TrajectoryFileSystem = VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as TrajectoryFileSystem
  }
}
