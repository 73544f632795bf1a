/*
 * Hands out one shared ChangeReviewStoreImpl per review file and counts its users. acquire creates
 * or reuses the store keyed by the file's path and raises the count. release lowers the count and
 * disposes the store when it reaches zero, so each acquire needs exactly one release. Both methods
 * are synchronized on the manager, which guards the plain HashMap.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope

/**
 * The review files of a project (under `.idea/changereview`) and their stores: one live store per
 * file, shared by the review that writes it and the editors that show it.
 */
class ChangeReviewStoreManager(private val project: Project, private val coroutineScope: CoroutineScope) {
  private class Entry(val store: ChangeReviewStoreImpl, var users: Int)

  private val stores = HashMap<String, Entry>()

  /** Creates review file [fileName] and runs [block] with its store, which starts from [initialData]. */
  suspend fun runUsingStore(
    fileName: String,
    initialData: Pair<ChangeReviewState, SessionMetadata>,
    block: suspend (ChangeReviewStore) -> Unit,
  ) {
    val folder = Files.createDirectories(Paths.get(project.basePath!!, ".idea", "changereview"))
    val path = folder.resolve(fileName)
    if (!Files.exists(path)) Files.createFile(path)
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    /**
     * If a store for this file is already live, initialData is ignored and the live store is
     * shared.
     */
    val store = acquire(file, initialData)
    try {
      block(store)
    } finally {
      release(store)
    }
  }

  /** The live store of [file], made (from [initialData], or else from the file) when there is none; [release] it when done. */
  @Synchronized
  fun acquire(file: VirtualFile, initialData: Pair<ChangeReviewState, SessionMetadata>? = null): ChangeReviewStore {
    val entry =
      stores.getOrPut(file.path) {
        Entry(ChangeReviewStoreImpl(file, project, coroutineScope, initialData = initialData), 0)
      }
    entry.users++
    return entry.store
  }

  /** Lets go of [store]; the last user's release saves and closes it. */
  @Synchronized
  fun release(store: ChangeReviewStore) {
    // A store other than the one registered for its path is ignored, so a stale store cannot lower
    // another store's count.
    val entry = stores[store.virtualFile.path]?.takeIf { it.store === store } ?: return
    if (--entry.users == 0) {
      stores.remove(store.virtualFile.path)
      Disposer.dispose(store)
    }
  }

  companion object {
    fun getInstance(project: Project): ChangeReviewStoreManager = project.service()
  }
}
