/*
 * Sends a user query to the chat service in the editor and turns render issues into prompt text.
 * runAgentInEditorTab wraps each attachment in an InMemoryBlob and always starts a new
 * conversation aimed at the last selected agent. toRenderErrorsPrompt numbers every issue, then
 * adds at most one fix hint.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.studiobot.Blob
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.AgentTarget
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.project.Project

internal suspend fun runAgentInEditorTab(
  project: Project,
  userQuery: String,
  attachments: List<Blob> = emptyList(),
  payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
) {
  val chatService = ChatInteractionService.getInstance(project)
  // Each attachment is rebuilt as an InMemoryBlob from its data and its MIME type turned into a
  // string.
  val blobs = attachments.map { InMemoryBlob(it.data, it.mimeType.toString()) }
  val target = ConversationTarget.NewConversation(agentTarget = AgentTarget.LastSelected)
  chatService.submitQueryInEditor(
    userQuery = userQuery,
    attachments = blobs,
    payloads = payloads,
    target = target,
  )
}

/**
 * Converts a list of [Issue]s into a formatted prompt string for the AI agent.
 */
internal fun List<Issue>.toRenderErrorsPrompt(): String {
  return buildString {
      appendLine("Render errors:")
      this@toRenderErrorsPrompt.forEachIndexed { index, issue ->
        val description = issue.description.ifBlank { "" }
        appendLine("## Issue ${index + 1}")
        appendLine("${issue.summary}$description")
        appendLine(issue.throwable?.stackTraceToString() ?: "")
        appendLine(issue.source.displayText)
      }
      // Only the first issue's throwable is checked, so a hint is added at most once; with two
      // issues whose first throwable has a hint, the text ends with that single hint line.
      this@toRenderErrorsPrompt.firstOrNull()?.throwable?.let {
        ComposeRenderErrorContributor.getHint(it)?.let { hint ->
          appendLine("\nHere are some specific instructions to help you solve this specific issue:  $hint")
        }
      }
    }
    .trimEnd()
}
