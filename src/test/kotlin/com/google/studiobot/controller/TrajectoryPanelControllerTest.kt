/*
 * Drives TrajectoryPanelController end to end on a ModelTestHost whose local model server echoes
 * each query and acts on tool calls written as "call <tool> <json>" lines. Chat owns a Swing-bound
 * scope and the controller, sends events on the Swing dispatcher and suspends until uiState emits
 * a matching state. withChat registers the local provider, waits for its model, runs the body
 * under a one-minute timeout and always cancels the scope afterwards. The cases cover the
 * timeline, permission requests, tool cards taken from toolPresenterStore, conversations and tabs,
 * the nested editor, restarts over shared config and project directories, the store lock, rendered
 * layouts and the clipboard.
 */
package com.google.studiobot.controller

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.android.studio.ml.EmptyStateMessage
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.automation.StudioBotAutomationService
import com.android.studio.ml.bot.ui.compose.payloadrenderer.FileEditPayloadController
import com.android.studio.ml.bot.ui.compose.payloadrenderer.FileEditToolPayloadRenderer
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.NextDiffAction
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.RejectChangeAction
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.host.trajectory.TRAJECTORY_TOOL_WINDOW_ID
import com.google.studiobot.host.trajectory.TrajectoryFileEditorProvider
import com.google.studiobot.host.trajectory.TrajectoryFileSystem
import com.google.studiobot.host.trajectory.openTrajectoryTab
import com.google.studiobot.ui.CompletionPopupEvent
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.NestedEditorEvent
import com.google.studiobot.ui.NestedEditorUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.querybox.FileQueryReference
import com.google.studiobot.ui.trajectory.CustomToolUi
import com.google.studiobot.ui.trajectory.TrajectoryUi
import com.intellij.idea.StandinEditor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.nio.channels.FileChannel
import com.android.studio.ml.gradle.buildsystem.GradleBuildToolController
import com.android.studio.ml.gradle.buildsystem.GradleBuildToolRenderer
import com.android.studio.ml.gradle.buildsystem.SmartGradleBuildTool
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class TrajectoryPanelControllerTest {
  /** A tool window chat on a host whose model server answers by the stand-in rule. */
  internal class Chat(val test: ModelTestHost) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Swing runs the controller's work on the event thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    val openedTabs = mutableListOf<String>()
    /**
     * The callback records each conversation id the controller asks to open in a tab; the
     * open-in-tab case reads the list back.
     */
    val controller = TrajectoryPanelController(test.host.project, scope) { openedTabs += it }
    val project get() = test.host.project

    /**
     * Collects uiState until a state matches predicate, failing the test after 20 seconds.
     */
    suspend fun state(predicate: (TrajectoryUiState) -> Boolean): TrajectoryUiState = withTimeout(20_000) { controller.uiState.first(predicate) }

    /**
     * Does the same wait over Timeline states only, so onboarding or locked screens are skipped.
     */
    suspend fun timeline(predicate: (TrajectoryUiState.Timeline) -> Boolean = { true }) =
      withTimeout(20_000) { controller.uiState.filterIsInstance<TrajectoryUiState.Timeline>().first(predicate) }

    /**
     * onAction is called on the Swing thread, as events from the UI would be.
     */
    suspend fun act(event: TrajectoryEvent) = withContext(Dispatchers.Swing) { controller.onAction(event) }

    /** Types [text] into the query box and presses Enter. */
    suspend fun send(text: String) {
      // Waits for a timeline first, because only Timeline states carry a query box.
      val box = timeline().queryBoxState
      // The text field is edited on the Swing thread, and SubmitQuery then submits what the box
      // holds.
      withContext(Dispatchers.Swing) { box.textFieldState.setTextAndPlaceCursorAtEnd(text) }
      act(TrajectoryEvent.SubmitQuery())
    }

    /**
     * Waits until generation has stopped and exactly count model responses are shown, so
     * answered(2) waits through the second answer and not just the first.
     */
    suspend fun answered(count: Int) = timeline { !it.timelineState.isGenerating && it.timelineState.items.count { i -> i is TimelineItemUiState.ModelResponse } == count }
  }

  private fun withChat(test: ModelTestHost = ModelTestHost(listOf("alpha")), block: suspend Chat.() -> Unit) =
    test.use {
      // The local provider offers alpha, and awaitModels(1) waits until that model is known. The
      // onboarding case, which skips this step, shows that the chat otherwise starts without a
      // model.
      it.saveLocalProvider(setOf("alpha"))
      it.awaitModels(1)
      val chat = Chat(it)
      try {
        // runBlocking holds the test thread while the body's Swing work runs on the event thread,
        // and the timeout bounds the whole case.
        runBlocking { withTimeout(60_000) { chat.block() } }
      } finally {
        // The scope is cancelled in finally so the controller's coroutines stop before use closes
        // the host, even when the body fails.
        chat.scope.cancel()
      }
    }

  /**
   * Writes the file on disk, then refreshes the local file system so that a VirtualFile exists for
   * the new path.
   */
  private fun Path.file(name: String, text: String): VirtualFile {
    Files.writeString(resolve(name), text)
    return com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByNioFile(resolve(name))!!
  }

  @Test
  fun `the registered tool window shows the chat, with the empty state at first`() = withChat {
    SwingUtilities.invokeAndWait { ToolWindowManager.getInstance(project).getToolWindow(TRAJECTORY_TOOL_WINDOW_ID)!!.show() }
    // Showing the registered window leaves exactly one content in it, the chat.
    assertEquals(1, ToolWindowManager.getInstance(project).getToolWindow(TRAJECTORY_TOOL_WINDOW_ID)!!.contentManager.contentCount)
    val empty = timeline().timelineState
    assertTrue(empty.items.isEmpty())
    assertEquals("What can I help you build today?", empty.emptyState?.greeting)
  }

  @Test
  fun `a query shows the user's bubble with its HTML escaped, then the answer`() = withChat {
    send("Hi <script>x</script> <b>there</b>")
    val (query, answer) = answered(1).timelineState.items
    // The user's bubble escapes the script tag but keeps <b>, while the echoed answer carries the
    // raw text.
    assertEquals("Hi &lt;script&gt;x&lt;/script&gt; <b>there</b>", (query as TimelineItemUiState.UserQuery).markdown)
    assertEquals("Echo: Hi <script>x</script> <b>there</b>", (answer as TimelineItemUiState.ModelResponse).markdown)
    // Submitting the query also clears the box.
    assertEquals("", timeline().queryBoxState.text)
  }

  @Test
  fun `a tool call shows its card and the answer`() = withChat {
    Files.writeString(Path.of(project.basePath!!).resolve("Main.kt"), "fun main() = Unit")
    // The query's second line is the tool call, and the file name resolves against the project
    // directory.
    send("Read it\ncall read_file {\"absolutePath\": \"Main.kt\"}")
    val items = answered(1).timelineState.items
    val card = items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
    assertEquals("read_file" to StepStatus.DONE, card.toolName to card.status)
    // The card reaches DONE, and the answer reports the tool's result.
    assertTrue((items.last() as TimelineItemUiState.ModelResponse).markdown.startsWith("read_file returned: "))
  }

  @Test
  fun `a tool that needs permission waits for the user's approval`() = withChat {
    send("call write_file {\"absolutePath\": \"Notes.txt\", \"content\": \"hello\"}")
    val asked = timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
    assertEquals("write_file", asked.permissionsApprovalUiState.toolName)
    // Nothing is written while the request waits.
    assertTrue(Files.notExists(Path.of(project.basePath!!, "Notes.txt")))
    // Approval is keyed by the request's requestKey. After it, the query box returns and the file
    // holds the written content.
    act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
    assertIs<UserInputAreaUiState.QueryBox>(answered(1).userInputAreaUiState)
    assertEquals("hello", Files.readString(Path.of(project.basePath!!, "Notes.txt")))
  }

  @Test
  fun `a file edit's card gets the edit's renderer, with the edited file and its diff`() = withChat {
    Files.writeString(Path.of(project.basePath!!).resolve("Notes.txt"), "one\n")
    send("call write_file {\"absolutePath\": \"Notes.txt\", \"content\": \"one\\ntwo\\n\"}")
    val asked = timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
    act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
    val call = answered(1).timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
    // toolPresenterStore maps a call's key to its card, which holds a renderer, a controller and
    // the payload.
    val card = controller.toolPresenterStore.get(call.key)!!
    assertIs<FileEditToolPayloadRenderer>(card.renderer)
    val edit = assertIs<FileEditPayloadController>(card.controller)
    assertEquals(StepStatus.DONE, edit.step.status)
    assertEquals("Notes.txt", edit.fileInfoFlow.value?.displayName)
    // Appending "two" to "one" gives one added line in the edit's diff.
    assertEquals(1, (card.payload as FileEditToolPayload<*>).diffInfo?.plus)
  }

  @Test
  fun `an approved edit shows in the file's tab, and Open in editor steps through its changes and reverts one`() = withChat {
    val original = (1..12).joinToString("") { "line $it\n" }
    val file = Path.of(project.basePath!!).file("Hello.kt", original)
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val changed = original.replace("line 2\n", "line two\n").replace("line 11\n", "line eleven\n")
    send("call write_file " + JsonObject(mapOf("absolutePath" to JsonPrimitive("Hello.kt"), "content" to JsonPrimitive(changed))))
    val asked = timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
    act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
    val call = answered(1).timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
    assertEquals(changed, document.text)
    val edit = controller.toolPresenterStore.get(call.key)!!.controller as FileEditPayloadController
    // This DataContext answers only the project and the edited file, the two keys the diff actions
    // are given here.
    val context = DataContext { id -> mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file)[id] }
    // update runs before each use, so the presentation reflects the session's current state.
    fun event(action: AnAction) = AnActionEvent.createEvent(action, context, "test").also(action::update)
    withContext(Dispatchers.Swing) {
      // opener is set so opening a file returns a StandinEditor over its document.
      FileEditorManager.opener = { f, _ -> StandinEditor(test.host, f, FileDocumentManager.getInstance().getDocument(f)!!) }
      edit.openInEditor()
      // openInEditor starts an inline diff session for the single listed change, and its first
      // control is selected.
      val session = AgentChangesDrawerState.getInstance(project).changes.value.single().inlineDiffSession!!
      val (first, second) = session.controls.value
      assertSame(first, session.selectedControl.value)
      val next = NextDiffAction()
      assertTrue(event(next).presentation.isEnabledAndVisible)
      next.actionPerformed(event(next))
      assertSame(second, session.selectedControl.value)
      RejectChangeAction().actionPerformed(event(RejectChangeAction()))
      // With one change left there is none to step to.
      assertFalse(event(next).presentation.isEnabledAndVisible)
    }
    assertEquals(original.replace("line 2\n", "line two\n"), Files.readString(Path.of(file.path)))
    assertEquals(Files.readString(Path.of(file.path)), document.text)
  }

  @Test
  fun `review in the chat answers with a link that opens the review conversation`() = withChat {
    val root = Path.of(project.basePath!!)
    // The project becomes a git repository holding one new file before /review --local is sent.
    org.eclipse.jgit.api.Git.init().setDirectory(root.toFile()).call().close()
    root.file("Main.kt", "fun main() = Unit\n")
    send("/review --local")
    val answer = timeline { it.timelineState.items.any { i -> i is TimelineItemUiState.ModelResponse } }.timelineState.items.last() as TimelineItemUiState.ModelResponse
    val link = Regex("conversation://[^)]+").find(answer.markdown)!!.value
    assertTrue(answer.markdown.startsWith("Started change review. [Show agent conversation]("))
    act(TrajectoryEvent.OpenUrl(link))
    timeline { it.timelineState.selectedConversationId == link.removePrefix("conversation://") }
  }

  @Test
  fun `a query that another feature sends to the tool window shows there`() = withChat {
    // Waits for a timeline so the tool window chat is up before another feature submits to it.
    timeline()
    // The service returns the conversation id it used, and the chat must switch to that id and
    // show the query as its first item.
    val sent = ChatInteractionService.getInstance(project).submitQueryInToolWindow("From elsewhere") as ChatInToolWindowResult.Success
    val shown = timeline { it.timelineState.selectedConversationId == sent.conversationId && it.timelineState.items.isNotEmpty() }
    assertEquals("From elsewhere", (shown.timelineState.items.first() as TimelineItemUiState.UserQuery).text)
  }

  @Test
  fun `a new conversation and the recent conversations switch what the chat shows`() = withChat {
    send("First")
    val first = answered(1).timelineState.selectedConversationId!!
    act(TrajectoryEvent.CreateNewConversation)
    // CreateNewConversation selects a fresh, empty conversation, and the top bar then lists both
    // conversations.
    val second = timeline { it.timelineState.selectedConversationId != first }
    assertTrue(second.timelineState.items.isEmpty())
    assertEquals(setOf(first, second.timelineState.selectedConversationId), second.topBarState.conversations.map { it.id }.toSet())
    act(TrajectoryEvent.SelectConversation(first))
    assertEquals("First", (timeline { it.timelineState.selectedConversationId == first }.timelineState.items.first() as TimelineItemUiState.UserQuery).text)
  }

  @Test
  fun `open in tab opens the conversation in an editor tab of the plug-in's editor`() = withChat {
    send("Tab me")
    val conversation = answered(1).timelineState.selectedConversationId!!
    // Opening in a tab reports the id through the controller's callback and moves the tool window
    // on to another conversation.
    act(TrajectoryEvent.OpenInNewTabFromToolWindow(conversation))
    assertEquals(listOf(conversation), openedTabs)
    timeline { it.timelineState.selectedConversationId != conversation }

    var opened: VirtualFile? = null
    // opener records the file it is asked to open and returns no editor.
    FileEditorManager.opener = { file, _ -> opened = file; null }
    openTrajectoryTab(project, conversation)
    val file = opened!!
    // The tab's file belongs to TrajectoryFileSystem, and TrajectoryFileEditorProvider is the
    // first provider offered for it.
    assertEquals(TrajectoryFileSystem.PROTOCOL, file.fileSystem.protocol)
    val provider = FileEditorProviderManager.getInstance().getProviderList(project, file).first()
    assertIs<TrajectoryFileEditorProvider>(provider)
    // Creating the editor runs on the event thread, and afterwards the file's name is checked.
    SwingUtilities.invokeAndWait { provider.createEditor(project, file) }
    // The tab is named after the conversation.
    assertNotEquals("Agent Chat", file.name)
  }

  @Test
  fun `a referenced file opens in the chat's editor panel, with a tab for each file opened`() = withChat {
    val dir = Path.of(project.basePath!!)
    val a = dir.file("A.txt", "a\nb\nc")
    val b = dir.file("B.txt", "b")
    // Each reference opens its own tab, and the one opened last, B.txt, becomes current.
    act(TrajectoryEvent.OpenReference(FileQueryReference(a.path)))
    act(TrajectoryEvent.OpenReference(FileQueryReference(b.path)))
    val open = timeline { (it.nestedEditorUiState as? NestedEditorUiState.Open)?.currentTab?.title == "B.txt" }.nestedEditorUiState as NestedEditorUiState.Open
    assertEquals(listOf("A.txt", "B.txt"), open.tabs.map { it.title })
    act(TrajectoryEvent.NestedEditor(NestedEditorEvent.Close))
    assertIs<NestedEditorUiState.Closed>(timeline { it.nestedEditorUiState is NestedEditorUiState.Closed }.nestedEditorUiState)

    // Refreshing the tabs keeps one for the file on screen even when it is no longer among the recent ones.
    val manager = NestedEditorManager(project) { error("No host") }
    // The state shows file a, with a as the only recent file.
    val shown = manager.createUiState(a, 2, null, listOf(a)) as NestedEditorUiState.Open
    // The recent files now hold only b, yet a keeps a tab after it because a is on screen.
    assertEquals(listOf("B.txt", "A.txt"), manager.updateRecentTabs(shown, listOf(b)).tabs.map { it.title })
  }

  @Test
  fun `after a restart the last conversation and its unsent draft are back`() {
    // Both hosts share these config and project directories, so the second host reads what the
    // first one saved.
    val config = Files.createTempDirectory("config")
    val project = Files.createTempDirectory("project")
    var conversation = ""
    withChat(ModelTestHost(listOf("alpha"), config, project)) {
      send("Remember me")
      conversation = answered(1).timelineState.selectedConversationId!!
      withContext(Dispatchers.Swing) {
        timeline().queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd("half a thought")
        // As the chat's window does each frame.
        Snapshot.sendApplyNotifications()
      }
      // Polls every 20 ms until PromptDraftService holds the draft, so the first host does not
      // close before the draft is saved.
      while (PromptDraftService.getInstance(this.project).getDraft(conversation)?.text != "half a thought") kotlinx.coroutines.delay(20)
    }
    withChat(ModelTestHost(listOf("alpha"), config, project)) {
      // After the restart, the last conversation is selected again with its query, and the draft
      // returns to the box.
      val restored = timeline { it.timelineState.items.isNotEmpty() }
      assertEquals(conversation, restored.timelineState.selectedConversationId)
      assertEquals("Remember me", (restored.timelineState.items.first() as TimelineItemUiState.UserQuery).text)
      assertEquals("half a thought", timeline { it.queryBoxState.text.isNotEmpty() }.queryBoxState.text)
    }
  }

  @Test
  fun `the picked model shows in the picker, and after a restart without it the shown model answers`() {
    val config = Files.createTempDirectory("config")
    val project = Files.createTempDirectory("project")
    withChat(ModelTestHost(listOf("alpha", "beta"), config, project)) {
      // Both models are offered, and beta is the last one in the picker's list.
      test.saveLocalProvider(setOf("alpha", "beta"))
      val beta = timeline { it.modelPickerState.models.size == 2 }.modelPickerState.models.last().id
      act(TrajectoryEvent.ModelPicker(ModelPickerEvent.SelectModel(beta)))
      timeline { it.modelPickerState.selectedModelId == beta }
      send("Hi")
      answered(1)
    }
    // The second host offers only alpha, so the picked beta is gone. The picker selects its only
    // model, and that model answers the new query.
    withChat(ModelTestHost(listOf("alpha"), config, project)) {
      val picker = timeline { it.timelineState.items.isNotEmpty() }.modelPickerState
      assertEquals(picker.models.single().id, picker.selectedModelId)
      send("Again")
      assertEquals("Echo: Again", (answered(2).timelineState.items.last() as TimelineItemUiState.ModelResponse).markdown)
    }
  }

  @Test
  fun `conversations that another IDE instance holds show the locked screen until it lets them go`() {
    val project = Files.createTempDirectory("project")
    // The lock file under .idea/conversations is held through another channel, so the store
    // reports itself locked.
    val lockFile = Files.createDirectories(project.resolve(".idea/conversations")).resolve(".lock")
    val other = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    val lock = other.lock()
    withChat(ModelTestHost(listOf("alpha"), projectDir = project)) {
      state { it is TrajectoryUiState.ConversationStoreLocked }
      // The lock is released and the channel closed before the retry, and a timeline then shows
      // that the store opened.
      lock.release()
      other.close()
      act(TrajectoryEvent.RetryConversationStore)
      timeline()
    }
  }

  @Test
  fun `a URL read, once allowed, and a file's analysis show their cards`() = withChat {
    // The URL is the test server's model list, whose reply names the model alpha.
    val url = "http://127.0.0.1:${test.server.port}/v1/models"
    send("call read_url {\"url\": \"$url\"}")
    val asked = timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
    act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
    val read = answered(1).timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
    // The presenter fills resultMarkdown once the read ends, and the wait allows up to 10 seconds.
    val readCard = withTimeout(10_000) { controller.toolPresenterStore.get(read.key)!!.presenter!!.uiState.first { it is CustomToolUiState.ReadUrl && it.resultMarkdown != null } } as CustomToolUiState.ReadUrl
    assertEquals("Read $url", readCard.title)
    assertTrue(readCard.resultMarkdown!!.markdown.contains("alpha"))

    Path.of(project.basePath!!).file("Broken.kt", "fun main( {\n")
    send("call analyze_file {\"absolutePath\": \"Broken.kt\"}")
    val items = answered(2).timelineState.items
    val analyze = items.filterIsInstance<TimelineItemUiState.ToolCall>().last()
    val analyzeCard = withTimeout(10_000) { controller.toolPresenterStore.get(analyze.key)!!.presenter!!.uiState.first { it is CustomToolUiState.AnalyzeFile && it.status == StepStatus.DONE } } as CustomToolUiState.AnalyzeFile
    assertEquals("Analyzed Broken.kt" to "Broken.kt", analyzeCard.title to analyzeCard.fileName)
    assertTrue((items.last() as TimelineItemUiState.ModelResponse).markdown.startsWith("analyze_file returned: Line 1: error: "))
  }

  @Test
  fun `a failed URL read's long message and a long URL share the card's row`() = withChat {
    // The server has no such path, and four repeated segments make the URL long, so the read fails
    // with both a long message and a long link.
    val url = "http://127.0.0.1:${test.server.port}/missing/" + "long-path-segment/".repeat(4)
    send("call read_url {\"url\": \"$url\"}")
    val asked = timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
    act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
    val read = answered(1).timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
    val presenter = controller.toolPresenterStore.get(read.key)!!.presenter!!
    val card = withTimeout(10_000) { presenter.uiState.first { it is CustomToolUiState.ReadUrl && it.isError } }!!
    // The error card is rendered off screen at 600 by 800 to measure where its texts land.
    ImageComposeScene(600, 800).use { scene ->
      scene.setContent { CustomToolUi(card, presenter) }
      scene.render()
      // Returns the bounds of the single semantics node whose text is exactly text.
      fun bounds(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }.single { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(text) }.boundsInRoot
      val (title, link) = bounds((card as CustomToolUiState.ReadUrl).title) to bounds(url)
      // Both the title and the link get more than 150 pixels, and the link starts at or after the
      // title's right edge, so they share the row without overlapping.
      assertTrue(title.width > 150 && link.width > 150 && link.left >= title.right, "The title is $title, the link $link")
    }
  }

  @Test
  fun `the newest card stays in view when the permission box takes the query box's place`() = withChat {
    val scene = withContext(Dispatchers.Swing) {
      // The scene is built on Swing with a Swing coroutine context and renders the full
      // TrajectoryUi from the controller's live state.
      ImageComposeScene(500, 800, coroutineContext = Dispatchers.Swing).apply { setContent { TrajectoryUi(controller.uiState.collectAsState().value, controller.toolPresenterStore, controller::onAction, changesDrawer = {}) } }
    }
    // The scene is drawn as the tool window is, frame by frame while the chat goes on.
    val frames = scope.launch { while (true) { Snapshot.sendApplyNotifications(); scene.render(System.nanoTime()); delay(16) } }
    try {
      // Eight two-line exchanges fill the 800-pixel chat, so the newest card must be scrolled into
      // view.
      repeat(8) { send("A query long enough to take two lines of the chat, number $it of those that fill it"); answered(it + 1) }
      // A long command makes the permission box taller than the query box.
      send("call run_shell_command {\"command\": \"echo ${"the permission box shows the whole command ".repeat(4)}\"}")
      timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }
      // Once the permission box has taken the query box's place and the chat's size has stayed the same a while, the newest
      // card shows.
      withTimeout(20_000) {
        var last: Rect? = null
        var settled = 0
        while (true) {
          // Semantics nodes are read on the Swing thread, where the scene is rendered.
          val nodes = withContext(Dispatchers.Swing) { scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) } }
          fun tagged(tag: String) = nodes.singleOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }?.boundsInRoot
          val (card, list) = tagged("trajectory.timeline.content.history.toolCall.run_shell_command") to tagged(LayoutTags.Timeline.Content.History.root)
          // The permission box is up once the query box's root tag is gone and an Allow text
          // shows.
          val asking = tagged("trajectory.timeline.content.userInputArea.queryBox.root") == null && nodes.any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Allow" } == true }
          // settled counts consecutive polls in which the list's bounds stay unchanged while the
          // box asks, and any change resets it to 0.
          settled = if (asking && list != null && list == last) settled + 1 else 0
          // After three steady polls, about 300 ms at 100 ms apart, the card's bottom must be
          // within one pixel of the list's bottom.
          if (settled >= 3 && card != null && card.bottom <= list!!.bottom + 1) break
          last = list
          delay(100)
        }
      }
    } finally {
      // Frames stop before the scene is closed on Swing, so no render runs on a closed scene.
      frames.cancel()
      withContext(Dispatchers.Swing) { scene.close() }
    }
  }

  @Test
  fun `copying steps puts markdown, HTML and plain text on the clipboard`() = withChat {
    send("Hi **there**")
    val (query, answer) = answered(1).timelineState.items
    // Copies the query and the answer by their step ids.
    act(TrajectoryEvent.CopySteps(listOf((query as TimelineItemUiState.UserQuery).stepId, (answer as TimelineItemUiState.ModelResponse).stepId)))
    val copied = Toolkit.getDefaultToolkit().systemClipboard.getContents(null)!!
    fun text(mime: String) = copied.getTransferData(DataFlavor("$mime;class=java.lang.String")) as String
    // Markdown joins the steps with a blank line, HTML gives each step a paragraph, and plain text
    // drops the ** markers and joins with a single newline.
    assertEquals("Hi **there**\n\nEcho: Hi **there**", text("text/markdown"))
    assertEquals("<p>Hi <strong>there</strong></p>\n<p>Echo: Hi <strong>there</strong></p>\n", text("text/html"))
    assertEquals("Hi there\nEcho: Hi there", text("text/plain"))
  }

  @Test
  fun `without a model the chat shows how to get access to AI, and a provider link opens the provider settings`() {
    // The ACP client is switched off through the system property, which is cleared in finally. No
    // local provider is saved, so no model is available and the chat shows onboarding.
    System.setProperty("STUDIOBOT_ACP_CLIENT_ENABLED", "false")
    try {
      ModelTestHost(listOf("alpha")).use { test ->
        val chat = Chat(test)
        try {
          runBlocking {
            val onboarding = chat.state { it is TrajectoryUiState.Onboarding } as TrajectoryUiState.Onboarding
            val message = onboarding.onboardingUiState.message
            assertTrue(message.markdown.startsWith("No model is available. [Upgrade your plan]"))
            var opened: String? = null
            // opener captures the name of the settings page it is asked to open.
            ShowSettingsUtil.opener = { _, name -> opened = name }
            // Clicking the local provider link opens the Model Providers page.
            withContext(Dispatchers.Swing) { message.onUrlClick(test.host.project, EmptyStateMessage.LOCAL_AUTOCREATE_URL) }
            assertEquals("Model Providers", opened)
            ShowSettingsUtil.opener = null
          }
        } finally {
          chat.scope.cancel()
        }
      }
    } finally {
      System.clearProperty("STUDIOBOT_ACP_CLIENT_ENABLED")
    }
  }

  @Test
  fun `under automation, with auto-approve on in the agent settings too, a tool call runs without asking`() = withChat {
    service<AgentSettingsService>().setAutoApproveEnabled(true)
    // Turning on auto-approve in the agent settings alone leaves the automation service's flag
    // off. The flag is set here and reset in finally.
    assertFalse(StudioBotAutomationService.isAutoApproveEnabled())
    StudioBotAutomationService.setAutoApproveEnabled(true)
    try {
      send("call write_file {\"absolutePath\": \"Auto.txt\", \"content\": \"hi\"}")
      // The call runs without a permission request, so the query box stays and the file is
      // written.
      assertIs<UserInputAreaUiState.QueryBox>(answered(1).userInputAreaUiState)
      assertEquals("hi", Files.readString(Path.of(project.basePath!!, "Auto.txt")))
    } finally {
      StudioBotAutomationService.setAutoApproveEnabled(false)
    }
  }

  @Test
  fun `a Gradle build's card gets the build renderer, with the run's console`() = withChat {
    // An executable gradlew script prints Compiling, so the build's console holds that one line.
    Path.of(project.basePath!!).resolve("gradlew").toFile().apply { writeText("#!/bin/sh\necho Compiling\n") }.setExecutable(true)
    send("call gradle_build {\"operation\": \"CLI\", \"commandLine\": \"assemble\"}")
    val call = answered(1).timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
    val card = controller.toolPresenterStore.get(call.key)!!
    assertIs<GradleBuildToolRenderer>(card.renderer)
    assertIs<GradleBuildToolController>(card.controller)
    assertEquals(listOf("Compiling"), (card.payload as SmartGradleBuildTool.Payload).consoleState)
  }

  @Test
  fun `an @ word in the query box lists the matching previews, and the picked one becomes a chip that sends its code`() = withChat {
    // The file has two previews, and only MyCardPreview matches the typed @MyCa.
    Path.of(project.basePath!!).file("Ui.kt", "@Preview(name = \"MyCardPreview\")\n@Composable\nfun MyCardPreview() { Text(\"Card\") }\n\n@Preview\n@Composable\nfun OtherPreview() {}\n")
    val box = timeline().queryBoxState
    withContext(Dispatchers.Swing) {
      box.textFieldState.setTextAndPlaceCursorAtEnd("Make @MyCa")
      // Applying snapshot changes lets the box see the new text, as a rendered frame would.
      Snapshot.sendApplyNotifications()
    }
    // Polls until completions appear.
    while (box.completions.isEmpty()) kotlinx.coroutines.delay(20)
    val preview = box.completions.single()
    assertEquals("MyCardPreview", preview.shortName)
    act(TrajectoryEvent.CompletionPopup(CompletionPopupEvent.Select(preview)))
    // Selecting the completion finishes the word with a trailing space and clears the list, and
    // the chip's prompt string carries the preview's source.
    assertEquals("Make @MyCardPreview ", box.text)
    assertTrue(box.validReferences().single().referencedItem.promptString.contains("fun MyCardPreview() { Text(\"Card\") }"))
    assertTrue(box.completions.isEmpty())
  }
}
