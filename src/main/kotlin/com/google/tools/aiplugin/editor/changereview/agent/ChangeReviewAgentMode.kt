/*
 * Passed to the ChangeReviewData builders to tell which kind of run a fixed review stands for.
 */
package com.google.tools.aiplugin.editor.changereview.agent

/** What a review session's agent produced: a review with fix suggestions, or a guided walkthrough of themes. */
enum class ChangeReviewAgentMode {
  REVIEW_CHANGES,
  GUIDED_WALKTHROUGH,
}
