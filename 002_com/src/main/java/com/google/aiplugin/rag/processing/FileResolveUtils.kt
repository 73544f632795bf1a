package com.google.aiplugin.rag.processing

import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/** Resolves this file ID to a virtual file, or returns null if it cannot be resolved. */
internal fun Int.findVirtualFileById(logger: Logger? = null): VirtualFile? {
  return try {
    VirtualFileManager.getInstance().findFileById(this)
  } catch (e: Exception) {
    // Control-flow exceptions such as cancellation must keep propagating, so they are rethrown
    // instead of being logged and turned into null.
    if (e is ControlFlowException) throw e
    logger?.warn("Could not resolve virtual file with ID $this", e)
    return null
  }
}

/**
 * Resolve the given file IDs to physical files, and unindex them if not found.
 *
 * Do not rely on this function to unindex every file that we should've unindexed; rather it is best
 * effort.
 */
internal fun Collection<Int>.findOrUnindexVirtualFilesById(
  logger: Logger? = null,
): List<VirtualFile> {
  val foundFiles = mutableListOf<VirtualFile>()
  val notFoundIds = mutableListOf<Int>()

  for (id in this) {
    val maybeFile = id.findVirtualFileById(logger)
    if (maybeFile != null) {
      foundFiles += maybeFile
    } else {
      notFoundIds += id
    }
  }

  // The indexer lookup happens only when some ID failed to resolve; only a crawler-based indexer
  // can drop stale IDs, others just get a warning.
  if (notFoundIds.isNotEmpty()) {
    when (val rag = RagIndexer.getInstance()) {
      is CrawlerBasedRagIndexer -> {
        logger?.warn("Could not find ${notFoundIds.size} files, unindexing...")
        notFoundIds.forEach { rag.unindex(it) }
      }
      else -> logger?.warn("Could not find ${notFoundIds.size} files")
    }
  }

  // Order follows the input collection; unresolved IDs are left out, so an empty input or
  // all-missing IDs give an empty list.
  return foundFiles
}
