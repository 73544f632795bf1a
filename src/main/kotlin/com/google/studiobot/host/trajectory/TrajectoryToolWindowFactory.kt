/*
 * Shows agent conversations in the tool window and in editor tabs, and opens them where
 * ChatInteractionServiceImpl records them. Both places build the same panel through createPanel,
 * around a TrajectoryPanelController whose coroutines run on the Swing thread. An editor tab is a
 * TrajectoryFileEditor over the conversation's TrajectoryVirtualFile. openTrajectoryTab is the one
 * path that opens such a tab, and both controllers and the startup activity use it.
 */
package com.google.studiobot.host.trajectory

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.controller.TrajectoryPanelController
import com.google.studiobot.controller.querybox.ChangesDrawerService
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.jewel.foundation.code.highlighting.NoOpCodeHighlighter

/** The id of the agent chat tool window. */
const val TRAJECTORY_TOOL_WINDOW_ID = "Agent Chat"

/** The agent chat tool window: the project's conversations, one at a time. */
class TrajectoryToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // SupervisorJob keeps one failed child coroutine from cancelling the others, and
    // Dispatchers.Swing runs them on the event dispatch thread.
    val controller =
      TrajectoryPanelController(project, CoroutineScope(SupervisorJob() + Dispatchers.Swing), openInEditorTab = { openTrajectoryTab(project, it) })
    // The controller is disposed along with the project.
    Disposer.register(project, controller)
    // The false argument makes the content non-lockable.
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(createPanel(project, controller), null, false))
  }
}

/**
 * The tool window and the editor tab share this, so both show the same panel, and code in it is
 * not highlighted.
 */
private fun createPanel(project: Project, controller: TrajectoryPanelController): JComponent =
  createTrajectoryPanel(controller, ChangesDrawerService.getInstance(project), NoOpCodeHighlighter, StudioBotFlags.getInstance())

/** Opens conversation [conversationId] in an editor tab of its own. */
fun openTrajectoryTab(project: Project, conversationId: String) {
  // findFileByPath returns a file for any id, creating it when needed; true focuses the opened
  // editor.
  FileEditorManager.getInstance(project).openFile(TrajectoryFileSystem.getInstance().findFileByPath(conversationId), true)
}

/** Opens the trajectory:// files: a conversation in an editor tab. */
class TrajectoryFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is TrajectoryVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TrajectoryFileEditor(project, file as TrajectoryVirtualFile)

  override fun getEditorTypeId(): String = "com.google.studiobot.host.trajectory.TrajectoryEditor"

  /**
   * HIDE_OTHER_EDITORS keeps any other editor provider out of the conversation's tab.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS
}

/** A conversation in an editor tab; the tab's title and icon follow the conversation's. */
internal class TrajectoryFileEditor(project: Project, private val file: TrajectoryVirtualFile) : UserDataHolderBase(), FileEditor {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  /**
   * The controller is bound to this one conversation, under an id that starts with EDITOR:
   * followed by the conversation id. The last argument opens other conversations in their own
   * tabs.
   */
  private val controller =
    TrajectoryPanelController(project, scope, "EDITOR:${file.conversationId}", file.conversationId) { openTrajectoryTab(project, it) }

  private val component: JComponent = createPanel(project, controller)

  override fun getFile(): TrajectoryVirtualFile = file

  override fun getComponent(): JComponent = component

  init {
    // The current title is applied at once, so the tab has it before the flow is collected. When
    // the manager has no such conversation, nothing here runs, and the tab keeps the file's own
    // title and icon.
    com.google.studiobot.agentsdk.conversations.ConversationManager.getInstance(project).getConversation(file.conversationId)?.let { conversation ->
      conversation.metadata.value.title.takeIf { it.isNotEmpty() }?.let(file::updateTitleAndRename)
      // The tab is renamed only when the title is non-empty and differs, so repeated emissions
      // with the same title do nothing. The icon is reloaded on every emission whose agent has
      // one.
      conversation.metadata
        .onEach { metadata ->
          if (metadata.title.isNotEmpty() && metadata.title != file.title) file.updateTitleAndRename(metadata.title)
          metadata.agentDescriptor.icon?.let { file.agentTabIcon = loadAgentTabIcon(it) }
        }
        .launchIn(scope)
    }
  }

  override fun dispose() {
    Disposer.dispose(controller)
  }
}

/**
 * Shows conversations where other features of the plug-in put them: the tool window's, by
 * [ChatInteractionService], in the tool window, and the editor tabs' in editor tabs.
 */
class TrajectoryStartupActivity : ProjectActivity {
  /**
   * Only the implementation exposes the flows watched below, so with any other service nothing
   * happens.
   */
  override suspend fun execute(project: Project) {
    val chatService = ChatInteractionService.getInstance(project) as? ChatInteractionServiceImpl ?: return
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    // The scope lives until the project is disposed.
    Disposer.register(project) { scope.cancel() }
    // A StateFlow skips values equal to the last one, so opening the same conversation again does
    // not show the tool window again.
    chatService.toolWindowConversationId.filterNotNull()
      .onEach { ToolWindowManager.getInstance(project).getToolWindow(TRAJECTORY_TOOL_WINDOW_ID)?.show() }
      .launchIn(scope)
    // These are the tab ids already opened. editorTabs always emits the whole map, and add returns
    // true only for a new id. For example, after {a: c1} and then {a: c1, b: c2}, the second map
    // opens only c2's tab.
    val opened = mutableSetOf<String>()
    scope.launch {
      chatService.editorTabs.collectLatest { tabs ->
        tabs.filterKeys { opened.add(it) }.values.forEach { openTrajectoryTab(project, it) }
      }
    }
  }
}
