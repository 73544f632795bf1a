/*
 * Three answer kinds, from a bare reply up to a reply with a proposed fix.
 */
package com.google.tools.aiplugin.editor.changereview.agent

/** How the agent answered a comment thread: with a reply only, or also by updating the review or proposing a fix. */
enum class CommentResponsePattern {
  RESPONSE_ONLY,
  RESPONSE_AND_DOC_UPDATE,
  RESPONSE_AND_PROPOSED_FIX,
}
