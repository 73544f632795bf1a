/*
 * A project service that tracks, for each conversation, the files an agent changed and publishes
 * the set under review to the drawer and the editor actions. changesFor wraps each conversation's
 * ChangedFile entries in AgentChange objects, which it caches in known. changesFlow turns a
 * conversation's state and a local revision counter into its pending list and republishes that
 * list to changes. Keep, revert and review calls update the ChangedFile history and then call
 * changed, which republishes and bumps revision so that every open flow recomputes. Review
 * sessions belong to their AgentChange and are disposed when they are replaced or ended.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.changereview.commands.loadDrawerChanges
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewLauncher
import com.google.tools.aiplugin.editor.changereview.session.LaunchParameters
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactFileExtension
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The files that agents changed in the project's conversations (each conversation's [AgentChanges]),
 * as the changes drawer lists them (the drawer's header keeps or reverts them all, each row one), and
 * their review in the editor: [reviewChange] opens a file with a control on each change to keep or
 * reject, and the editor's actions step through [changes].
 */
@Service(Service.Level.PROJECT)
class AgentChangesDrawerState(private val project: Project, private val scope: CoroutineScope) {
  /**
   * A file that the agent of conversation [trajectoryId] changed, as it stood at its [count]th
   * change, and its review in the editor, if open.
   */
  inner class AgentChange internal constructor(
    val trajectoryId: String,
    val changedFile: AgentChanges.ChangedFile,
    inlineDiffSession: AgentDrawerSuggestionSession?,
  ) {
    /**
     * A snapshot of the change count when the entry was made; changesFor compares it to replace
     * stale entries.
     */
    internal val count = changedFile.count
    /**
     * Computed once, from the original text and the contents at construction, so plus and minus
     * describe that snapshot.
     */
    private val diff = getDiffInfo(changedFile.original, changedFile.contents())

    val file: VirtualFile
      get() = changedFile.file

    val displayName: String
      get() = file.name

    /** The file's path in the project. */
    val displayPath: String
      get() = project.basePath?.let { file.path.removePrefix("$it/") } ?: file.path

    val fileIcon: KnownIcon?
      get() = resolveFileIconByName(file.name)?.toKeyedIconOrNull(KeyedIcon::class.java)

    val isNewFile: Boolean
      get() = changedFile.isNewFile

    /**
     * A file counts as deleted when it now has no contents but existed before the agent changed
     * it.
     */
    val isDeletion: Boolean
      get() = changedFile.contents().isEmpty() && !changedFile.isNewFile

    /**
     * A missing diff count is shown as 0.
     */
    val plus: Int
      get() = diff.plus ?: 0

    val minus: Int
      get() = diff.minus ?: 0

    /**
     * Owned by this entry: startReview disposes the previous session before replacing it.
     */
    var inlineDiffSession: AgentDrawerSuggestionSession? = inlineDiffSession
      private set

    internal fun startReview(session: AgentDrawerSuggestionSession?) {
      // Passing null ends a review and disposes any open session.
      inlineDiffSession?.let(Disposer::dispose)
      inlineDiffSession = session
    }

    /** Records edits made to the file since the agent's last one, so that a revert undoes them too. */
    fun updateChunks() {
      // Nothing is recorded when the file has no loaded document or its text still equals the
      // agent's last contents.
      val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return
      if (text != changedFile.contents()) changedFile.record(text)
    }
  }

  /** A document an agent wrote for the user (a file named `*.artifact.md`). */
  data class AgentArtifact(val displayName: String, val path: String, val file: VirtualFile)

  /**
   * A cache of entries by changed file, read and written only inside the synchronized changesFor.
   */
  private val known = mutableMapOf<AgentChanges.ChangedFile, AgentChange>()
  /**
   * The backing flow of changes, written by changesFlow, reviewChange and changed.
   */
  private val _changes = MutableStateFlow<List<AgentChange>>(emptyList())
  /**
   * Bumped by every keep, revert or review outcome, so changesFlow recomputes even when the
   * conversation's state is unchanged.
   */
  private val revision = MutableStateFlow(0)
  /**
   * One shared flow per conversation, created on the first call.
   */
  private val changesFlows = ConcurrentHashMap<String, StateFlow<List<AgentChange>>>()
  /**
   * The collapse flags of each conversation's drawer, false until set.
   */
  private val collapsed = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()

  /** The changed files of the conversation under review (the one whose drawer's files changed last), in the order they were first changed. */
  val changes: StateFlow<List<AgentChange>> = _changes.asStateFlow()

  /** The change the user last opened for review from the drawer. */
  var explicitSelectedChange: AgentChange? by mutableStateOf(null)
    private set

  /** Opens a conversation's changes in the change review: a review conversation of the drawer's changes, shown in the chat. */
  var changeReviewLauncher: ((trajectoryId: String) -> Unit)? = { trajectoryId ->
    ChangeReviewLauncher.getInstance(project).launchReviewChangesConversation {
      // The review is launched from the drawer entry point by the user rather than as an auto
      // review, switches to the review conversation, and loads the drawer's changes on the EDT.
      LaunchParameters.forDrawerChanges(trajectoryId, ChangeReviewEvent.EntryPoint.AGENT_DRAWER, isAutoReview = false) {
        withContext(Dispatchers.EDT) { loadDrawerChanges(project, trajectoryId) }
      }.withSwitchToConversation()
    }
  }

  /**
   * Both a launcher and the change review flag are needed, so setting changeReviewLauncher to null
   * turns the review off.
   */
  val isChangeReviewEnabled: Boolean
    get() = changeReviewLauncher != null && StudioBotFlags.getInstance().isChangeReviewAgentEnabled()

  /** The changed files of conversation [trajectoryId]; the same entry stands for a file until it changes again. */
  @Synchronized
  fun changesFor(trajectoryId: String): List<AgentChange> {
    // An unknown conversation has no changes.
    val history = ConversationManager.getInstance(project).getConversation(trajectoryId)?.changes ?: return emptyList()
    // An entry is reused while its count matches. After another change a new entry replaces it and
    // takes over the old one's review session: an entry made at count 2 stays until the file
    // reaches count 3.
    return history.map { file ->
      known[file]?.takeIf { it.count == file.count } ?: AgentChange(trajectoryId, file, known[file]?.inlineDiffSession).also { known[file] = it }
    }
  }

  /** The files conversation [trajectoryId] changed and that are not kept or reverted yet, but for artifacts, updated after each step; a change puts them under review. */
  fun changesFlow(trajectoryId: String): StateFlow<List<AgentChange>> {
    // For an unknown conversation a new empty flow is returned on each call, and nothing is
    // cached.
    val conversation = ConversationManager.getInstance(project).getConversation(trajectoryId) ?: return MutableStateFlow(emptyList())
    // Eager sharing computes the first list at once and keeps the flow running in the service's
    // scope for as long as the service lives.
    return changesFlows.getOrPut(trajectoryId) {
      // Recomputed whenever the conversation's state or revision changes; repeated lists are
      // dropped, and each new one is published to changes.
      combine(conversation.state, revision) { _, _ -> pending(trajectoryId) }.distinctUntilChanged().onEach { _changes.value = it }
        .stateIn(scope, SharingStarted.Eagerly, pending(trajectoryId))
    }
  }

  /** The artifacts among the files conversation [trajectoryId] changed. */
  fun artifactsFlow(trajectoryId: String): StateFlow<List<AgentArtifact>> =
    MutableStateFlow(changesFor(trajectoryId).filter { it.changedFile.isModified && it.isArtifact() }.map { AgentArtifact(it.displayName, it.displayPath, it.file) })

  /**
   * Pending files are those still modified and not artifacts; artifactsFlow takes the artifacts
   * instead, as a one-time list that is never updated.
   */
  private fun pending(trajectoryId: String) = changesFor(trajectoryId).filter { it.changedFile.isModified && !it.isArtifact() }

  /**
   * Artifacts are known by the ending of their file name alone.
   */
  private fun AgentChange.isArtifact() = displayName.endsWith(MarkdownArtifactFileExtension.dotExtension)

  /**
   * Created with false on the first read.
   */
  fun collapsedFlow(trajectoryId: String): StateFlow<Boolean> = collapsed.getOrPut(trajectoryId) { MutableStateFlow(false) }

  fun setCollapsed(trajectoryId: String, value: Boolean) {
    // A flag that was not read yet is created with the new value.
    collapsed.getOrPut(trajectoryId) { MutableStateFlow(value) }.value = value
  }

  /** Whether the agent of conversation [trajectoryId] is at work (or waits for the user). */
  fun agentRunningFlow(trajectoryId: String): Flow<Boolean> =
    ConversationManager.getInstance(project).getConversation(trajectoryId)?.metadata?.map {
      // Waiting for the user counts as running; an unknown conversation always yields false.
      it.status == ConversationStatus.RUNNING || it.status == ConversationStatus.WAITING_FOR_USER
    } ?: flowOf(false)

  fun launchChangeReview(trajectoryId: String) {
    // Does nothing when the launcher is null.
    changeReviewLauncher?.invoke(trajectoryId)
  }

  fun openArtifact(artifact: AgentArtifact) {
    // Opens the artifact and focuses its editor.
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, artifact.file), true)
  }

  /** Opens [change]'s file in an editor, with its changes since the conversation began to review one by one. */
  fun reviewChange(change: AgentChange) {
    // Marks the change as selected and makes its conversation, with all its entries, the one under
    // review before the editor opens.
    explicitSelectedChange = change
    _changes.value = changesFor(change.trajectoryId)
    // When no text editor opens, no review session starts.
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, change.file), true) ?: return
    // A file the agent created has no original, so it is reviewed against empty text.
    val original = change.changedFile.original.orEmpty()
    // The new session replaces the entry's earlier one, and its callback passes the session to
    // onReviewed.
    change.startReview(AgentDrawerSuggestionSession(project, editor, ModifiedFile(change.file, original)) { session -> onReviewed(change, session) })
  }

  /** Opens the file at [path] to review, with the changes of the newest conversation that changed it; false when none did. */
  fun reviewFile(path: String): Boolean {
    // Reversed, so the list's last conversation is tried first.
    val conversations = ConversationManager.getInstance(project).conversationList.value.asReversed()
    // Only a modified change whose file path equals path matches.
    val change = conversations.firstNotNullOfOrNull { c -> changesFor(c.id).firstOrNull { it.file.path == path && it.changedFile.isModified } }
    change?.let(::reviewChange)
    return change != null
  }

  /** Keeps [change]: its file's history starts anew from its text as it now is. */
  fun acceptChange(change: AgentChange) {
    // The review ends before the history is cleared, so no session stays open on a file that has
    // no changes left.
    change.startReview(null)
    change.changedFile.clear()
    changed(change.trajectoryId)
  }

  /** Puts [change]'s file back as it was before the agent changed it. */
  fun rollbackChange(change: AgentChange) {
    // The review ends at once; restoring the file runs later in the service's scope, and changed
    // follows it there.
    change.startReview(null)
    // Without the conversation nothing is restored.
    val changes = ConversationManager.getInstance(project).getConversation(change.trajectoryId)?.changes ?: return
    scope.launch {
      changes.restoreVirtualFiles(listOf(change.file))
      changed(change.trajectoryId)
    }
  }

  fun acceptChangesForTrajectory(trajectoryId: String) {
    // Every open review of the conversation ends before its whole history is cleared.
    changesFor(trajectoryId).forEach { it.startReview(null) }
    ConversationManager.getInstance(project).getConversation(trajectoryId)?.changes?.clear()
    changed(trajectoryId)
  }

  fun rollbackChangesForTrajectory(trajectoryId: String) {
    changesFor(trajectoryId).forEach { it.startReview(null) }
    val changes = ConversationManager.getInstance(project).getConversation(trajectoryId)?.changes ?: return
    scope.launch {
      // Every file is restored before the history is cleared, and the drawer refreshes only after
      // both.
      changes.restoreAll()
      changes.clear()
      changed(trajectoryId)
    }
  }

  private fun changed(trajectoryId: String) {
    // Publishes the conversation's still-modified files to changes and bumps revision so that its
    // changesFlow recomputes.
    _changes.value = changesFor(trajectoryId).filter { it.changedFile.isModified }
    revision.update { it + 1 }
  }

  /** Once each change of a file is kept or rejected, the file's history starts anew from its text as it now is. */
  private fun onReviewed(change: AgentChange, session: AgentDrawerSuggestionSession) {
    // Controls that are still open mean the review is not done: the document's current text is
    // recorded and revision bumped, but the file stays in the list.
    if (session.controls.value.isNotEmpty()) {
      // A rejected change is recorded, so that reverting the conversation's changes undoes the rest.
      change.changedFile.record(session.document.text)
      revision.update { it + 1 }
      return
    }
    // With no controls left every change has been decided, so the history is cleared and the
    // drawer refreshes.
    change.changedFile.clear()
    changed(change.trajectoryId)
  }

  companion object {
    fun getInstance(project: Project): AgentChangesDrawerState = project.service()
  }
}

/** The text of the first keyboard shortcut of action [actionId], or null when it has none. */
fun getActionShortcutText(actionId: String): String? = KeymapUtil.getFirstKeyboardShortcutText(actionId).ifEmpty { null }

/** The file of the editor in the event's context, when it is one of the changed files under review. */
internal fun AnActionEvent.getAgentFile(): VirtualFile? {
  // Null when the event's data has no file or no project.
  val file = getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
  val project = project ?: return null
  // Only files of the conversation under review count, as changes lists them.
  return file.takeIf { project.service<AgentChangesDrawerState>().changes.value.any { it.file == file } }
}

/** The review of the changed file in the event's context, when one is open. */
internal fun AnActionEvent.getAgentSession(): AgentDrawerSuggestionSession? {
  val file = getAgentFile() ?: return null
  // The session of the first entry in changes for that file, which is null when it has no review
  // open.
  return project?.service<AgentChangesDrawerState>()?.changes?.value?.firstOrNull { it.file == file }?.inlineDiffSession
}
