/*
 * Tests the VCS actions on a ModelTestHost whose project directory holds a JGit repository that
 * the repository helper builds. withModel configures the local model "alpha" and waits for it. The
 * event helper looks up an action, builds a DataContext from the host's project and a key map, and
 * runs update, so tests can check enablement before calling actionPerformed. The tests cover the
 * merge-conflict action, which opens a conversation; the suggest-commit-message action, which
 * fills a StandinCommitView; and CodeChangeService.buildDiff for text and binary changes.
 */
package com.android.studio.ml.vcs

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.waitFor
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.idea.StandinCommitView
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.SimpleContentRevision
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeResult

class VcsActionsTest {
  /**
   * The project directory of the host; the repository and its files are placed here.
   */
  private val ModelTestHost.root: File get() = host.projectDir.toFile()

  /** A repository in the project with one commit of src/Main.kt, or a merge of two edits of its second line left in conflict. */
  private fun ModelTestHost.repository(conflict: Boolean): Git {
    // Creates the repository with "main" as the initial branch, so the later checkout of main
    // finds it.
    val git = Git.init().setDirectory(root).setInitialBranch("main").call()
    fun commit(text: String, message: String) {
      File(root, "src").mkdirs()
      File(root, "src/Main.kt").writeText(text)
      git.add().addFilepattern("src").call()
      git.commit().setMessage(message).setAuthor("Dev", "dev@example.com").setCommitter("Dev", "dev@example.com").call()
    }
    // The first commit; its subject later appears among the sample messages for commit
    // suggestions.
    commit("line1\nline2\nline3\n", "Add greeting\n\nChange-Id: I1234")
    // Both branches edit line two of the same base, to "other" and to "mine", so the merge is
    // certain to conflict; the assertion makes sure of it.
    if (conflict) {
      git.checkout().setCreateBranch(true).setName("other").call()
      commit("line1\nother\nline3\n", "Other edit")
      git.checkout().setName("main").call()
      commit("line1\nmine\nline3\n", "My edit")
      assertEquals(MergeResult.MergeStatus.CONFLICTING, git.merge().include(git.repository.resolve("other")).call().mergeStatus)
    }
    return git
  }

  /**
   * Runs the block inside use, so the host closes afterwards. The model is saved and awaited first
   * because the actions below need an available model.
   */
  private fun ModelTestHost.withModel(block: ModelTestHost.() -> Unit) = use {
    saveLocalProvider(enabled = setOf("alpha"))
    awaitModels(1)
    block()
  }

  /**
   * Besides PROJECT, which is always the host's project, the context answers only keys in the map
   * and null for the rest. update runs before returning, so the event's presentation already shows
   * whether the action is enabled.
   */
  private fun ModelTestHost.event(id: String, data: Map<String, Any?>): Pair<com.intellij.openapi.actionSystem.AnAction, AnActionEvent> {
    val action = ActionManager.getInstance().getAction(id)!!
    val context = DataContext { key -> if (key == CommonDataKeys.PROJECT.name) host.project else data[key] }
    return action to AnActionEvent.createEvent(action, context, "test").also(action::update)
  }

  @Test
  fun `a conflicted merge's file goes to a new conversation, without conflicts the action is disabled`() =
    ModelTestHost().withModel {
      // Closing only frees the Git handle; the repository stays on disk.
      repository(conflict = false).close()
      val main = LocalFileSystem.getInstance().findFileByIoFile(File(root, "src/Main.kt"))
      assertFalse(event("sml.MergeConflictsWithAgent", mapOf(CommonDataKeys.VIRTUAL_FILE.name to main)).second.presentation.isEnabled)
      // The clean repository is deleted, so the next call creates a fresh one and its conflicting
      // merge.
      File(root, ".git").deleteRecursively()

      repository(conflict = true).close()
      val (action, e) = event("sml.MergeConflictsWithAgent", mapOf(CommonDataKeys.VIRTUAL_FILE.name to main))
      assertTrue(e.presentation.isEnabled)
      action.actionPerformed(e)
      val service = ChatInteractionService.getInstance(host.project) as ChatInteractionServiceImpl
      // The action opens the conversation asynchronously, so the test polls until the tool window
      // reports its id.
      waitFor("the conversation") { service.toolWindowConversationId.value != null }
      val conversation = ConversationManager.getInstance(host.project).getConversation(service.toolWindowConversationId.value!!)!!
      waitFor("the query") { conversation.state.value.trajectory.steps.isNotEmpty() }
      val query = (conversation.state.value.trajectory.steps.first() as UserQueryStep).query
      // The query names the repository by absolute path and each conflicted file by a path
      // relative to it.
      assertTrue(query.startsWith("Please help me resolve the merge conflicts in the following file(s) in the git repository at `${root.path}`:\n- `src/Main.kt`\n"), query)
    }

  @Test
  fun `the commit view's message is suggested from the included diff and recent messages, with nothing included it only notifies`() =
    ModelTestHost().withModel {
      repository(conflict = false).close()
      // Changes line two in the working tree, so there is an uncommitted change for the view to
      // include.
      File(root, "src/Main.kt").writeText("line1\nline two\nline3\n")
      val notifications = mutableListOf<Notification>()
      // Collects every notification. The connection is tied to the host's disposable, so it ends
      // with the host.
      host.project.messageBus.connect(host.disposable).subscribe(Notifications.TOPIC, Notifications { notifications += it })
      lateinit var view: StandinCommitView
      // The commit view is a Swing component, so it is built on the event thread.
      SwingUtilities.invokeAndWait { view = StandinCommitView(host.project) }
      val (action, e) = event("sml.SuggestCommitMessage", mapOf("Vcs.CommitWorkflowUi" to view))
      SwingUtilities.invokeAndWait { action.actionPerformed(e) }
      waitFor("the message") { view.commitMessageUi.text.isNotEmpty() }
      val message = view.commitMessageUi.text
      // The suggested text begins with "Echo: " and then the prompt, so the prompt's parts can be
      // checked directly.
      assertTrue(message.startsWith("Echo: You are an experienced software engineer"), message)
      // The subject of the earlier commit is given to the model as a style sample.
      assertTrue("Here are few sample commit messages to follow their style:\nAdd greeting\n\n" in message, message)
      // The included working-tree change appears in the prompt as unified diff lines.
      assertTrue("-line2\n+line two\n" in message, message)

      // With the included set emptied, the action must not ask for a message. The text is cleared
      // so that any write would show.
      view.changesView.includedSet.clear()
      view.commitMessageUi.text = ""
      SwingUtilities.invokeAndWait { action.actionPerformed(event("sml.SuggestCommitMessage", mapOf("Vcs.CommitWorkflowUi" to view)).second) }
      // The only effect is one notification; the message field stays empty.
      assertEquals(listOf("No changes are included in the commit."), notifications.map { it.content })
      assertEquals("", view.commitMessageUi.text)
    }

  @Test
  fun `buildDiff writes text changes as unified diffs and binary ones as Git headers with blob hashes`() =
    ModelTestHost().use { test ->
      val root = test.root
      val path = FilePath("${root.path}/src/Main.kt", false)
      // Bytes that are not text, so this file takes the binary path of buildDiff.
      File(root, "img.bin").writeBytes(byteArrayOf(0, 1, 2))
      // The text change has both revisions; the binary one has no before-revision and reads its
      // after-content from disk.
      val changes = listOf(
        Change(SimpleContentRevision("line1\nline2\nline3\n", path, "HEAD"), SimpleContentRevision("line1\nline two\nline3\n", path, "new")),
        Change(null, CurrentContentRevision(FilePath("${root.path}/img.bin", false))),
      )
      val diff = runBlocking { CodeChangeService.getInstance(test.host.project).buildDiff(changes) }
      // Paths are relative to the project root. The text change gets an Index header and one hunk
      // covering all three lines. The binary one gets a Git header as a new file, with an index
      // line running from the all-zero id to the file's blob hash.
      assertEquals(
        """
        Index: src/Main.kt
        ===================================================================
        --- a/src/Main.kt
        +++ b/src/Main.kt
        @@ -1,3 +1,3 @@
         line1
        -line2
        +line two
         line3
        diff --git a/img.bin b/img.bin
        new file mode 100644
        index 0000000000000000000000000000000000000000..8352675d67aed6625ece79af41c27fdb4ee2e867
        """.trimIndent() + "\n",
        diff,
      )
    }
}
