/*
 * Suggestion control listener that reverts a committed chunk in its document when rejected.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

internal class RevertingSuggestionSessionListener(
  private val chunk: AnchoredDiffChunk,
  private val project: Project,
  private val document: Document,
) : AgentDrawerSuggestionControl.Listener {
  override fun onReject() = revertCommittedChange(chunk, document, project)

  /**
   * Calls the interface's default onAccept explicitly, so accepting adds no behaviour here.
   */
  override fun onAccept() = super<AgentDrawerSuggestionControl.Listener>.onAccept()
}
