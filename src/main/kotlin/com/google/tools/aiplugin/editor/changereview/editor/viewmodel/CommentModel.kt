/*
 * Plain data for review comments: who wrote them, what they point at, and how their threads stand.
 * Threads hold their comments and anchors as immutable lists, so changes are made with copy. Each
 * comment, thread and draft gets a random UUID by default. Comments and threads also get a
 * wall-clock creation time. Both values take part in data-class equality, so two threads built
 * with the same content and default ids never compare equal, while copy keeps the id.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import java.util.UUID

/** Who wrote a review comment. */
enum class CommentAuthor {
  USER,
  AGENT,
}

/** What the agent did with a comment beside answering it. */
enum class CommentAction {
  NONE,
  RESOLVED_THREAD,
  UPDATED_CONTENT,
  ADDED_NEW_FIX,
}

/** Whether a thread is open, waits for the agent's answer, or is resolved. */
enum class CommentThreadStatus {
  OPEN,
  PENDING_AGENT_RESPONSE,
  RESOLVED,
}

/** The side of a diff: the old text or the new. */
enum class DiffSide {
  LEFT,
  RIGHT,
}

/** What a comment is about: a block of the overview, a fix suggestion, or lines of a diff. */
data class CommentAnchor(
  val targetType: TargetType,
  val filePath: String? = null,
  val diffSide: DiffSide? = null,
  val lineRange: IntRange? = null,
  val charRange: IntRange? = null,
  val quotedSnippet: String? = null,
  val diffHunk: String? = null,
) {
  enum class TargetType {
    OVERVIEW_BLOCK,
    RECOMMENDED_FIX,
    CODE_DIFF,
  }

  /**
   * forSuggestion sets only the file, the lines and the quote. The diff side, character range and
   * hunk stay null.
   */
  companion object {
    /** The anchor of a comment on a fix suggestion: its file and lines, quoting its summary. */
    fun forSuggestion(mappedFilePath: String?, suggestedLineRange: IntRange?, quotedContent: String?) =
      CommentAnchor(TargetType.RECOMMENDED_FIX, filePath = mappedFilePath, lineRange = suggestedLineRange, quotedSnippet = quotedContent)
  }
}

/**
 * One message of a thread. actionTaken defaults to NONE.
 */
data class ReviewComment(
  val author: CommentAuthor,
  val text: String,
  val id: String = UUID.randomUUID().toString(),
  val createdAt: Long = System.currentTimeMillis(),
  val actionTaken: CommentAction = CommentAction.NONE,
)

/** The comments on one target ([targetId]: a block, a suggestion or a diff chunk of the review). */
data class CommentThread(
  val targetId: String,
  val anchors: List<CommentAnchor> = emptyList(),
  val comments: List<ReviewComment> = emptyList(),
  val status: CommentThreadStatus = CommentThreadStatus.OPEN,
  val id: String = UUID.randomUUID().toString(),
  val createdAt: Long = System.currentTimeMillis(),
) {
  /** The text the thread quotes, if an anchor quotes one. */
  val selectedTextSnippet: String? get() = anchors.firstNotNullOfOrNull { it.quotedSnippet }
}

/** The comment that has the focus. */
data class ActiveComment(val commentId: String)

/** A comment being written, not yet sent: for a new thread, or for [existingThreadId]. */
data class DraftComment(
  val targetId: String,
  val text: String,
  val anchors: List<CommentAnchor> = emptyList(),
  val existingThreadId: String? = null,
  val id: String = UUID.randomUUID().toString(),
)
