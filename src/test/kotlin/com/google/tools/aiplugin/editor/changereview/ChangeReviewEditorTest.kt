/*
 * Tests the review editor against a review file written to .idea/changereview. openReview()
 * encodes PersistedData, and the function it returns creates an editor through whichever
 * registered FileEditorProvider accepts the file, then waits for the view model. The editor and a
 * running review share one store per file from ChangeReviewStoreManager, so a write through either
 * shows in the other and is saved back to the file. A comment thread on a suggestion is answered
 * by the conversation named in the file. The last two tests build ChangeReviewState in memory and
 * drive ChangeReviewNavigationController on a scope of their own.
 */
package com.google.tools.aiplugin.editor.changereview

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.waitFor
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.android.tools.diff.DiffChunk
import com.android.tools.diff.DiffLine
import com.android.tools.diff.LineType
import com.google.tools.aiplugin.editor.changereview.editor.ChangeReviewFileEditor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewNavigationController
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAuthor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.getNavigationLocation
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewStoreManager
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.PersistedData
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class ChangeReviewEditorTest {
  /**
   * The location is given as 12 to 5, which the first test's label shows in order as 5-12.
   */
  private fun suggestion(id: String, summary: String) =
    ChangeReviewData.SuggestionElement(id, summary, "P", "D", Importance.MAJOR, listOf(ChangeReviewData.CodeLocation("/src/F.kt", 12, 5)))

  /** Writes a review with one suggestion "S" of conversation [reviewConversationId], and opens it as the host does. */
  private fun ModelTestHost.openReview(reviewConversationId: String = "r"): Pair<File, () -> ChangeReviewFileEditor> {
    val data =
      PersistedData(
        fileChanges = emptyList(),
        changeReviewData =
          ChangeReviewData("A", ChangeReviewData.Summary("Sum", listOf(suggestion("s1", "S"))), emptyList(), ChangeReviewAgentMode.REVIEW_CHANGES, "M"),
        generationProgress = ReviewGenerationProgress.COMPLETE,
        sessionId = "s",
        entryPoint = ChangeReviewEvent.EntryPoint.AGENT_CHAT_COMMIT_HISTORY,
        reviewConversationId = reviewConversationId,
        modelId = ModelId.Custom("m", "P"),
      )
    // The file goes into the folder where the command tests find the reviews the /review command
    // writes.
    val io = File(host.projectDir.toFile(), ".idea/changereview/review.t.changereview")
    io.parentFile.mkdirs()
    io.writeText(PersistedData.encodeToString(data))
    // The file system is refreshed so that the file just written has a VirtualFile for the
    // provider.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(io)!!
    // Opening is returned as a function, so a test can dispose one editor and open the same file
    // again.
    return io to {
      // The first provider that accepts the file is the one the host uses for a .changereview
      // file.
      val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.first { it.accept(host.project, file) }
      lateinit var editor: ChangeReviewFileEditor
      // The editor is created on the Swing thread; the lateinit is set inside invokeAndWait and
      // read after it returns.
      SwingUtilities.invokeAndWait { editor = assertIs<ChangeReviewFileEditor>(provider.createEditor(host.project, file)) }
      waitFor("the review's view model") { editor.viewModel.value != null }
      editor
    }
  }

  /**
   * Fails if read before the view model is set, which openReview waits for.
   */
  private val ChangeReviewFileEditor.model: ChangeReviewViewModel get() = viewModel.value!!

  @Test
  fun `a review file opens in the review editor, follows the review's store and reads back after a restart`() =
    ModelTestHost().use { test ->
      val (io, open) = test.openReview()
      val editor = open()
      val state = editor.model.state
      assertEquals("Sum", editor.model.reviewDescription.value)
      // The suggestion's location, stored as 12 to 5, is labelled F.kt:5-12.
      assertEquals("F.kt:5-12", getNavigationLocation(state.changeReviewData.value!!.summary!!.suggestions.single().locations)!!.label)

      // The running review writes through the same store, and the editor shows it.
      val store = ChangeReviewStoreManager.getInstance(test.host.project).acquire(editor.file)
      // Appends suggestion s2 with summary T; getState suspends, so it is called through
      // runBlocking.
      runBlocking { store.getState() }!!.setChangeReviewData { it!!.copy(summary = it.summary!!.copy(suggestions = it.summary!!.suggestions + suggestion("s2", "T"))) }
      ChangeReviewStoreManager.getInstance(test.host.project).release(store)
      // This is read without waiting, because the editor's state already holds T once the store is
      // updated.
      assertEquals(listOf("S", "T"), editor.model.state.changeReviewData.value!!.summary!!.suggestions.map { it.summary })
      editor.model.fixController.updateFixState("s2", FixState.SELECTED)
      // Disposing the editor leads to the last save, and the file is then polled until it holds
      // the SELECTED fix state.
      SwingUtilities.invokeAndWait { Disposer.dispose(editor) }
      waitFor("the review's last save") { "SELECTED" in io.readText() }

      // A new editor on the same file reads both suggestions and s2's fix state back from disk.
      val reopened = open().model.state
      assertEquals(listOf("S", "T"), reopened.changeReviewData.value!!.summary!!.suggestions.map { it.summary })
      assertEquals(FixState.SELECTED, reopened.suggestionFixStates.value["s2"])
    }

  @Test
  fun `a comment on a suggestion card gets the review agent's answer in its thread, which resolves and reopens`() =
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("alpha"))
      // The review conversation needs an available model to answer the comment.
      test.awaitModels(1)
      val review = ConversationManager.getInstance(test.host.project).createConversation()
      // The thread goes to the review conversation because openReview writes its id as
      // reviewConversationId.
      val comments = test.openReview(review.id).second().model.commentController
      comments.createThread("s1", listOf(CommentAnchor.forSuggestion("/src/F.kt", 5..12, "S")), "Why is this major?")
      // Waits until the thread's status is OPEN, after which it holds the agent's answer.
      waitFor("the agent's answer") { comments.commentThreads.value.single().status == CommentThreadStatus.OPEN }
      val thread = comments.commentThreads.value.single()
      assertEquals(listOf(CommentAuthor.USER, CommentAuthor.AGENT), thread.comments.map { it.author })
      val answer = thread.comments.last().text
      // The answer echoes the comment together with the anchor's file and lines.
      assertTrue(answer.startsWith("Echo: ") && "Why is this major?" in answer && "File: /src/F.kt, lines 5-12" in answer, answer)
      comments.resolveThread(thread.id)
      assertEquals(CommentThreadStatus.RESOLVED, comments.commentThreads.value.single().status)
      comments.reopenThread(thread.id)
      assertEquals(CommentThreadStatus.OPEN, comments.commentThreads.value.single().status)
    }

  @Test
  fun `Next and Previous walk a theme's rows and wrap through the overview, and reviewed rows are marked`() {
    // One chunk with a single added line is shared by the three snippets a, b and c of one theme.
    val chunk = DiffChunk(1, 0, 1, 1, listOf(DiffLine(LineType.ADDED, "x")))
    val theme =
      ChangeReviewData.Theme("t", "Theme", listOf("a", "b", "c").map { ChangeReviewData.ThemeSnippetCodeElement(it, chunk, "/src/$it.kt", Importance.MAJOR) }, Importance.MAJOR)
    val state = ChangeReviewState(emptyList(), ChangeReviewData(null, null, listOf(theme), ChangeReviewAgentMode.REVIEW_CHANGES, null))
    val scope = CoroutineScope(Dispatchers.Default)
    // The controller gets a ChangeReviewSettings object of its own, not the shared one from
    // getInstance().
    val navigation = ChangeReviewNavigationController(state, scope, ChangeReviewSettings())
    // The rows are built on the scope, so the test waits until all three are listed.
    waitFor("the rows") { navigation.flattenedVisibleNavigationItems.value.size == 3 }
    // Next from the start selects the first row, a.
    navigation.selectNext()
    assertEquals("a", navigation.selectedNavigationItemId.value)
    navigation.selectOverview()
    // Previous from the overview wraps to the last row, c.
    navigation.selectPrevious()
    assertEquals("c", navigation.selectedNavigationItemId.value)
    // Next after the last row goes back to the overview rather than to a.
    navigation.selectNext()
    assertTrue(navigation.isOverviewSelected.value)
    navigation.selectNext()
    // Marking a as reviewed also moves the selection on to b.
    navigation.toggleCurrentItemReviewed()
    assertEquals(setOf("a"), state.reviewedItemIds.value)
    assertEquals("b", navigation.selectedNavigationItemId.value)
    scope.cancel()
  }

  @Test
  fun `a theme still generating stays in the navigation while reviewed rows are shown`() {
    val chunk = DiffChunk(1, 0, 1, 1, listOf(DiffLine(LineType.ADDED, "x")))
    val theme = ChangeReviewData.Theme("t", "Theme", listOf(ChangeReviewData.ThemeSnippetCodeElement("a", chunk, "/src/a.kt", Importance.MAJOR)), Importance.MAJOR)
    // Theme t is listed in inProgressThemes, so its generation has not ended.
    val state = ChangeReviewState(emptyList(), ChangeReviewData(null, null, listOf(theme), ChangeReviewAgentMode.REVIEW_CHANGES, null), inProgressThemes = setOf("t"))
    val scope = CoroutineScope(Dispatchers.Default)
    val navigation = ChangeReviewNavigationController(state, scope, ChangeReviewSettings())
    // While it is still generating, t stays listed as a navigation group.
    waitFor("the generating theme") { navigation.visibleNavigationGroups.value.map { it.id } == listOf("t") }
    scope.cancel()
  }
}
