package com.google.tools.aiplugin.editor.changereview.commands

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.openapi.project.Project
import java.nio.file.Paths

/** The files the agents of conversation [trajectoryId] changed (as its changes drawer lists them), each from its first to its current text. */
internal fun loadDrawerChanges(project: Project, trajectoryId: String): List<FileChange> =
  ConversationManager.getInstance(project).getConversation(trajectoryId)?.changes
    ?.filter { it.isModified }
    ?.map { file -> FileChange(trajectoryId, Paths.get(file.file.path), file.file, getDiffInfo(file.original, file.contents()), file.isNewFile) }
    ?: emptyList()
