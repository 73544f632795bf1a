/*
 * Drives the agent changes drawer of a conversation end to end. changed() writes a file into the
 * project directory and records the change, with its original text, in the conversation. drawer()
 * composes the drawer into an offscreen ImageComposeScene, and the semantics helpers find the
 * header and buttons by test tag or text. Clicks and editor actions run on the Swing event thread
 * through invokeAndWait. Their effects on disk and in the drawer state are then polled with
 * awaitTrue instead of being read at once. The editor tests build AnActionEvents from a
 * DataContext that gives the project and the current file, so RejectAllAction and NextFileAction
 * act on that file.
 */
package com.google.studiobot.controller.querybox

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.NextFileAction
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.RejectAllAction
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.idea.StandinEditor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChangesDrawerTest {
  /**
   * Flattens a semantics tree depth first, with each node listed before its children, so nested
   * nodes come after the nodes that contain them.
   */
  private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

  /**
   * Collects the unmerged tree of every semantics owner in the scene. Text inside a button
   * therefore stays a node of its own instead of being merged into the button.
   */
  private fun ImageComposeScene.nodes() = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }

  /**
   * Joins a node's Text pieces into one string. A node without text gives null, which never equals
   * a label or a header.
   */
  private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

  /** The drawer of [conversation]'s changes as the chat draws it over the query box. */
  private fun <T> drawer(test: ModelTestHost, conversation: Conversation, block: ImageComposeScene.() -> T): T =
    ImageComposeScene(800, 600).use { scene ->
      scene.setContent { ChangesDrawerService.getInstance(test.host.project).Render(conversation.id) }
      // Renders three frames at 0, 16 and 32 ms, given in nanoseconds, so content that only
      // appears after a recomposition is in the tree when the block reads it.
      repeat(3) { scene.render(it * 16_000_000L) }
      scene.block()
    }

  /**
   * Gives null when no node carries the header's test tag, which is how the first test sees the
   * drawer gone.
   */
  private fun ImageComposeScene.header() = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "chat.timeline.content.queryBox.ContextDrawer.header" }?.text()

  private fun ImageComposeScene.click(label: String) {
    // Picks the last clickable node whose subtree holds the label. Because all() lists parents
    // first, among nested clickables this is the innermost one.
    val button = nodes().last { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && all(node).any { it.text() == label } }
    // The click handler runs on the event thread, and invokeAndWait blocks until it returns. The
    // !! fails the test when the OnClick action has no handler.
    SwingUtilities.invokeAndWait { button.config[SemanticsActions.OnClick].action!!.invoke() }
  }

  private fun changed(test: ModelTestHost, conversation: Conversation, name: String, original: String?, text: String): VirtualFile {
    // The project must have a base directory on disk.
    val path = Path.of(test.host.project.basePath!!).resolve(name)
    Files.writeString(path, text)
    // The write is made known to the virtual file system so there is a VirtualFile to record the
    // change against.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    // A null original marks a file the agent created. The first test shows that Revert all deletes
    // such a file.
    conversation.changes.getChangesFor(file, original).record(text)
    return file
  }

  /**
   * Checks every 20 ms and fails with what as its message once 10 seconds pass without check
   * holding.
   */
  private fun awaitTrue(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!check()) {
      assertTrue(System.currentTimeMillis() < deadline, what)
      Thread.sleep(20)
    }
  }

  @Test
  fun `the drawer counts an agent's changed files and artifacts, and Revert all puts the files back`() =
    ModelTestHost().use { test ->
      val conversation = ConversationManager.getInstance(test.host.project).createConversation()
      changed(test, conversation, "A.kt", "a\n", "a\nb\n")
      // A write that cut the file's end.
      changed(test, conversation, "Notes.txt", "one\ntwo\nthree\n", "one\n")
      changed(test, conversation, "New.kt", null, "new\n")
      // A name ending in .artifact.md is counted as an artifact, apart from the three files, in
      // the header below.
      changed(test, conversation, "plan.artifact.md", null, "# Plan\n")
      val dir = Path.of(test.host.project.basePath!!)
      drawer(test, conversation) {
        assertEquals("Changes (1 artifact, 3 files)", header())
        click("Revert all")
      }
      // A.kt gets back its original text, and New.kt, whose original was null, is deleted.
      awaitTrue("A.kt reverted") { Files.readString(dir.resolve("A.kt")) == "a\n" && Files.notExists(dir.resolve("New.kt")) }
      // The recorded three-line original is written back, so the lines the write cut return.
      assertEquals("one\ntwo\nthree\n", Files.readString(dir.resolve("Notes.txt")))
      // With nothing left to keep or revert the drawer shows none.
      awaitTrue("drawer gone") { drawer(test, conversation) { header() } == null }
    }

  @Test
  fun `Revert all of the editor reverts the file under review, and hides once it has no change`() =
    ModelTestHost().use { test ->
      val project = test.host.project
      val conversation = ConversationManager.getInstance(project).createConversation()
      val file = changed(test, conversation, "A.kt", "a\n", "a\nb\n")
      // The drawer state comes from the project, and changesFor narrows it to this conversation's
      // single change.
      val state = AgentChangesDrawerState.getInstance(project)
      val action = RejectAllAction()
      // Only the PROJECT and VIRTUAL_FILE keys are answered; any other key gets null from the map
      // lookup.
      val context = DataContext { id -> mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file)[id] }
      // Each event is built fresh and passed through update, so its presentation shows the state
      // at that moment.
      fun event() = AnActionEvent.createEvent(action, context, "test").also(action::update)
      SwingUtilities.invokeAndWait {
        // The opener builds a StandinEditor from the file's document, so opening the file under
        // review yields an editor in this host.
        FileEditorManager.opener = { f, _ -> StandinEditor(test.host, f, FileDocumentManager.getInstance().getDocument(f)!!) }
        state.reviewChange(state.changesFor(conversation.id).single())
        // With A.kt under review, update enables and shows the action.
        assertTrue(event().presentation.isEnabledAndVisible)
        action.actionPerformed(event())
      }
      awaitTrue("A.kt reverted") { Files.readString(Path.of(project.basePath!!, "A.kt")) == "a\n" }
      // Visibility is read on the event thread, where update runs. The flag starts true, so a read
      // that has not happened counts as still shown.
      awaitTrue("action hidden") { var shown = true; SwingUtilities.invokeAndWait { shown = event().presentation.isVisible }; !shown }
      // Once the file is back to its original, neither the drawer state nor the conversation keeps
      // its change.
      assertNull(state.changes.value.firstOrNull { it.file == file })
      assertFalse(conversation.changes.isNotEmpty)
      // An empty invokeAndWait lets the events already queued on the Swing thread finish before
      // the host is closed.
      SwingUtilities.invokeAndWait {}
    }

  @Test
  fun `Next Changed File goes to the next file as soon as the drawer lists two changed files`() =
    ModelTestHost().use { test ->
      val project = test.host.project
      val conversation = ConversationManager.getInstance(project).createConversation()
      val a = changed(test, conversation, "A.kt", "a\n", "a\nb\n")
      val b = changed(test, conversation, "B.kt", "b\n", "b\nc\n")
      // The header confirms that the drawer sees both changes before the state is polled for them.
      drawer(test, conversation) { assertEquals("Changes (2 files)", header()) }
      val state = AgentChangesDrawerState.getInstance(project)
      awaitTrue("both files under review") { state.changes.value.size == 2 }
      val action = NextFileAction()
      // A.kt is the current file, so the next changed file in the list is B.kt.
      val context = DataContext { id -> mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to a)[id] }
      SwingUtilities.invokeAndWait {
        FileEditorManager.opener = { f, _ -> StandinEditor(test.host, f, FileDocumentManager.getInstance().getDocument(f)!!) }
        val e = AnActionEvent.createEvent(action, context, "test").also(action::update)
        assertTrue(e.presentation.isEnabledAndVisible)
        action.actionPerformed(e)
      }
      // The action leaves the change it moved to as the explicitly selected one.
      assertEquals(b, state.explicitSelectedChange?.file)
    }
}
