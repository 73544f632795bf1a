/*
 * Checks that PersistedData survives a round trip through encodeToString and fromJson, and that
 * fromJson still reads JSON in older shapes, mapping retired forms and names onto the current
 * ones.
 */
package com.google.tools.aiplugin.editor.changereview

import com.android.studio.ml.ChangeReviewEvent
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.PersistedData
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class PersistedDataTest {
  @Test
  fun `a saved review reads back whole, its analysis, model and pending threads too`() {
    val data =
      PersistedData(
        fileChanges = emptyList(),
        changeReviewData = ChangeReviewData("A", ChangeReviewData.Summary("Sum"), emptyList(), ChangeReviewAgentMode.REVIEW_CHANGES, "Model M"),
        generationProgress = ReviewGenerationProgress.COMPLETE,
        commentThreads =
          listOf(
            com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread("t", status = CommentThreadStatus.PENDING_AGENT_RESPONSE)
          ),
        sessionId = "s",
        entryPoint = ChangeReviewEvent.EntryPoint.AGENT_CHAT_COMMIT_HISTORY,
        reviewConversationId = "r",
        modelId = ModelId.Custom("m", "P"),
      )
    // fromJson takes a parsed JsonElement, not text, so the encoded string is parsed first; the !!
    // fails the test if fromJson gives null.
    val read = PersistedData.fromJson(Json.parseToJsonElement(PersistedData.encodeToString(data)))!!
    assertEquals(data.changeReviewData, read.changeReviewData)
    assertEquals(data.modelId, read.modelId)
    // No answer comes to a thread after a reload, so it reads back open.
    assertEquals(CommentThreadStatus.OPEN, read.commentThreads.single().status)
    // Swapping in the read threads lets one equality cover every remaining field, so any field the
    // encoder or reader drops fails here.
    assertEquals(data.copy(commentThreads = read.commentThreads), read)
  }

  @Test
  fun `older file forms are read`() {
    val read =
      PersistedData.fromJson(
        Json.parseToJsonElement(
          """
          {"changeReviewData": {"summary": "Plain summary", "themes": [], "mode": "CHECK_CHANGES"},
           "suggestionFixStates": {"a": "IN_PROGRESS", "b": "QUEUED", "c": "SELECTED", "d": "NOPE"},
           "generationProgress": "COMPLETE_WITH_ERROR",
           "commentThreads": [{"id": "t", "targetId": "x", "selectedTextSnippet": "quoted", "createdAt": 1}]}
          """
        )
      )!!
    // A summary saved as a bare string is wrapped in Summary.
    assertEquals(ChangeReviewData.Summary("Plain summary"), read.changeReviewData!!.summary)
    // The mode name CHECK_CHANGES reads back as REVIEW_CHANGES.
    assertEquals(ChangeReviewAgentMode.REVIEW_CHANGES, read.changeReviewData!!.mode)
    // IN_PROGRESS and QUEUED both become SENT_TO_AGENT, SELECTED keeps its name, and the unknown
    // NOPE falls back to DEFAULT instead of failing the whole read.
    assertEquals(mapOf("a" to FixState.SENT_TO_AGENT, "b" to FixState.SENT_TO_AGENT, "c" to FixState.SELECTED, "d" to FixState.DEFAULT), read.suggestionFixStates)
    assertEquals(ReviewGenerationProgress.COMPLETE_WITH_ERROR(), read.generationProgress)
    // A thread saved with targetId and selectedTextSnippet reads back with one OVERVIEW_BLOCK
    // anchor that holds the snippet as quotedSnippet.
    assertEquals(listOf(CommentAnchor(CommentAnchor.TargetType.OVERVIEW_BLOCK, quotedSnippet = "quoted")), read.commentThreads.single().anchors)
  }
}
