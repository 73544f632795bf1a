/*
 * Submits a prompt carrying one file reference to the agent, always as a fresh editor
 * conversation.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Asks the agent [prompt] in a new conversation in an editor tab, with [file] as a reference the model reads. */
internal suspend fun generateScreenshotTests(project: Project, prompt: String, file: VirtualFile) {
  // Start and end both equal the prompt's length, an empty range just past its last character, so
  // the reference marks no span of the prompt text.
  val reference =
    UserQueryStep.UserQueryPayload.Reference(
      promptString = "File: ${file.path}",
      textRangeStart = prompt.length,
      textRangeEnd = prompt.length,
      shortName = file.name,
      detailedName = file.path,
      category = UserQueryStep.UserQueryPayload.ReferenceCategory.FILE,
    )
  ChatInteractionService.getInstance(project).submitQueryInEditor(prompt, emptyList(), listOf(reference), target = ConversationTarget.NewConversation())
}
