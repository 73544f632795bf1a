/*
 * Keeps each conversation's unsent query-box contents for the project, keyed by conversation id,
 * so the text and attached files return when the user comes back.
 */
package com.google.studiobot.controller

import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The unsent query of each conversation, kept while the user is elsewhere. */
@Service(Service.Level.PROJECT)
class PromptDraftService {
  /**
   * A concurrent map, so drafts can be read and written from different threads.
   */
  private val drafts = ConcurrentHashMap<String, QueryBoxStateSnapshot>()

  fun getDraft(conversationId: String): QueryBoxStateSnapshot? = drafts[conversationId]

  /** Keeps [draft] for [conversationId]; an empty one is forgotten. */
  fun setDraft(conversationId: String, draft: QueryBoxStateSnapshot) {
    // A draft with neither text nor files removes the entry. getDraft then returns null rather
    // than an empty snapshot.
    if (draft.text.isEmpty() && draft.attachedFiles.isEmpty()) drafts.remove(conversationId) else drafts[conversationId] = draft
  }

  companion object {
    fun getInstance(project: Project): PromptDraftService = project.getService(PromptDraftService::class.java)
  }
}
