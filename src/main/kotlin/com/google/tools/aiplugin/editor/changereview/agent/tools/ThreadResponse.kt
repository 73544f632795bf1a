package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.tools.aiplugin.editor.changereview.agent.CommentResponsePattern

/** The agent's reply [replyCommentText] to comment thread [threadId]. */
data class ThreadResponse(
  val threadId: String,
  val replyCommentText: String,
  val responsePattern: CommentResponsePattern = CommentResponsePattern.RESPONSE_ONLY,
)
