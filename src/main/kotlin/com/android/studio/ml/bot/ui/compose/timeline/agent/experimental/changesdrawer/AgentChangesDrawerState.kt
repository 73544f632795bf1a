package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The files that agents changed in the project's conversations (each conversation's [AgentChanges]),
 * as the changes drawer lists them, and their review in the editor: [reviewChange] opens a file with
 * a control on each change to keep or reject, and the editor's actions step through [changes].
 */
@Service(Service.Level.PROJECT)
class AgentChangesDrawerState(private val project: Project) {
  /** A file that the agent of conversation [trajectoryId] changed, and its review in the editor, if open. */
  inner class AgentChange internal constructor(val trajectoryId: String, val changedFile: AgentChanges.ChangedFile) {
    val file: VirtualFile
      get() = changedFile.file

    var inlineDiffSession: AgentDrawerSuggestionSession? = null
      private set

    internal fun startReview(session: AgentDrawerSuggestionSession) {
      inlineDiffSession?.let(Disposer::dispose)
      inlineDiffSession = session
    }
  }

  private val known = mutableMapOf<AgentChanges.ChangedFile, AgentChange>()
  private val _changes = MutableStateFlow<List<AgentChange>>(emptyList())

  /** The changed files of the conversation under review, in the order they were first changed. */
  val changes: StateFlow<List<AgentChange>> = _changes.asStateFlow()

  /** The changed files of conversation [trajectoryId]; the same entry stands for a file each time. */
  @Synchronized
  fun changesFor(trajectoryId: String): List<AgentChange> {
    val history = ConversationManager.getInstance(project).getConversation(trajectoryId)?.changes ?: return emptyList()
    return history.map { file -> known.getOrPut(file) { AgentChange(trajectoryId, file) } }
  }

  /** Opens [change]'s file in an editor, with its changes since the conversation began to review one by one. */
  fun reviewChange(change: AgentChange) {
    _changes.value = changesFor(change.trajectoryId)
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, change.file), true) ?: return
    val original = change.changedFile.original.orEmpty()
    change.startReview(AgentDrawerSuggestionSession(project, editor, ModifiedFile(change.file, original)) { session -> onReviewed(change, session) })
  }

  /** Opens the file at [path] to review, with the changes of the newest conversation that changed it; false when none did. */
  fun reviewFile(path: String): Boolean {
    val conversations = ConversationManager.getInstance(project).conversationList.value.asReversed()
    val change = conversations.firstNotNullOfOrNull { c -> changesFor(c.id).firstOrNull { it.file.path == path && it.changedFile.isModified } }
    change?.let(::reviewChange)
    return change != null
  }

  /** Once each change of a file is kept or rejected, the file's history starts anew from its text as it now is. */
  private fun onReviewed(change: AgentChange, session: AgentDrawerSuggestionSession) {
    if (session.controls.value.isNotEmpty()) {
      // A rejected change is recorded, so that reverting the conversation's changes undoes the rest.
      change.changedFile.record(session.document.text)
      return
    }
    change.changedFile.clear()
    _changes.value = changesFor(change.trajectoryId).filter { it.changedFile.isModified }
  }

  companion object {
    fun getInstance(project: Project): AgentChangesDrawerState = project.service()
  }
}

/** The file of the editor in the event's context, when it is one of the changed files under review. */
internal fun AnActionEvent.getAgentFile(): VirtualFile? {
  val file = getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
  val project = project ?: return null
  return file.takeIf { project.service<AgentChangesDrawerState>().changes.value.any { it.file == file } }
}

/** The review of the changed file in the event's context, when one is open. */
internal fun AnActionEvent.getAgentSession(): AgentDrawerSuggestionSession? {
  val file = getAgentFile() ?: return null
  return project?.service<AgentChangesDrawerState>()?.changes?.value?.firstOrNull { it.file == file }?.inlineDiffSession
}
