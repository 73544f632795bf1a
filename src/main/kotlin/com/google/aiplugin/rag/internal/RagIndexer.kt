/*
 * Declares the retrieval indexer as an application service, plus a crawler variant that can drop
 * files by id.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager

/** Keeps an index of the project's files for retrieval; registered as an application service when there is one. */
interface RagIndexer {
  companion object {
    /**
     * Null when there is no application, or when nothing is registered for the interface.
     */
    fun getInstance(): RagIndexer? = ApplicationManager.getApplication()?.getService(RagIndexer::class.java)
  }
}

/** An indexer that crawls files by their ids, and so can drop the ids of files that are gone. */
interface CrawlerBasedRagIndexer : RagIndexer {
  fun unindex(fileId: Int)
}
