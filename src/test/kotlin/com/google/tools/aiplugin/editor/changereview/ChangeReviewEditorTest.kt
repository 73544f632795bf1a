package com.google.tools.aiplugin.editor.changereview

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.waitFor
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.android.tools.diff.DiffChunk
import com.android.tools.diff.DiffLine
import com.android.tools.diff.LineType
import com.google.tools.aiplugin.editor.changereview.editor.ChangeReviewFileEditor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewNavigationController
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.google.tools.aiplugin.editor.changereview.editor.locationLabel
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
  private fun suggestion(id: String, summary: String) =
    ChangeReviewData.SuggestionElement(id, summary, "P", "D", Importance.MAJOR, listOf(ChangeReviewData.CodeLocation("/src/F.kt", 12, 5)))

  @Test
  fun `a review file opens in the review editor, follows the review's store and reads back after a restart`() =
    ModelTestHost().use { test ->
      val data =
        PersistedData(
          fileChanges = emptyList(),
          changeReviewData =
            ChangeReviewData("A", ChangeReviewData.Summary("Sum", listOf(suggestion("s1", "S"))), emptyList(), ChangeReviewAgentMode.REVIEW_CHANGES, "M"),
          generationProgress = ReviewGenerationProgress.COMPLETE,
          sessionId = "s",
          entryPoint = ChangeReviewEvent.EntryPoint.AGENT_CHAT_COMMIT_HISTORY,
          reviewConversationId = "r",
          modelId = ModelId.Custom("m", "P"),
        )
      val io = File(test.host.projectDir.toFile(), ".idea/changereview/review.t.changereview")
      io.parentFile.mkdirs()
      io.writeText(PersistedData.encodeToString(data))
      val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(io)!!
      fun open(): ChangeReviewFileEditor {
        val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.first { it.accept(test.host.project, file) }
        lateinit var editor: ChangeReviewFileEditor
        SwingUtilities.invokeAndWait { editor = assertIs<ChangeReviewFileEditor>(provider.createEditor(test.host.project, file)) }
        waitFor("the review's state") { editor.state.value != null }
        return editor
      }

      val editor = open()
      val state = editor.state.value!!
      assertEquals("Sum", state.changeReviewData.value!!.summary!!.description)
      assertEquals("F.kt:5-12", locationLabel(state.changeReviewData.value!!.summary!!.suggestions.single().locations))

      // The running review writes through the same store, and the editor shows it.
      val store = ChangeReviewStoreManager.getInstance(test.host.project).acquire(file)
      runBlocking { store.getState() }!!.setChangeReviewData { it!!.copy(summary = it.summary!!.copy(suggestions = it.summary!!.suggestions + suggestion("s2", "T"))) }
      ChangeReviewStoreManager.getInstance(test.host.project).release(store)
      assertEquals(listOf("S", "T"), editor.state.value!!.changeReviewData.value!!.summary!!.suggestions.map { it.summary })
      editor.fixController.updateFixState("s2", FixState.SELECTED)
      SwingUtilities.invokeAndWait { Disposer.dispose(editor) }
      waitFor("the review's last save") { "SELECTED" in io.readText() }

      val reopened = open().state.value!!
      assertEquals(listOf("S", "T"), reopened.changeReviewData.value!!.summary!!.suggestions.map { it.summary })
      assertEquals(FixState.SELECTED, reopened.suggestionFixStates.value["s2"])
    }

  @Test
  fun `Next and Previous walk a theme's rows and wrap through the overview, and reviewed rows are marked`() {
    val chunk = DiffChunk(1, 0, 1, 1, listOf(DiffLine(LineType.ADDED, "x")))
    val theme =
      ChangeReviewData.Theme("t", "Theme", listOf("a", "b", "c").map { ChangeReviewData.ThemeSnippetCodeElement(it, chunk, "/src/$it.kt", Importance.MAJOR) }, Importance.MAJOR)
    val state = ChangeReviewState(emptyList(), ChangeReviewData(null, null, listOf(theme), ChangeReviewAgentMode.REVIEW_CHANGES, null))
    val scope = CoroutineScope(Dispatchers.Default)
    val navigation = ChangeReviewNavigationController(state, scope, ChangeReviewSettings())
    waitFor("the rows") { navigation.flattenedVisibleNavigationItems.value.size == 3 }
    navigation.selectNext()
    assertEquals("a", navigation.selectedNavigationItemId.value)
    navigation.selectOverview()
    navigation.selectPrevious()
    assertEquals("c", navigation.selectedNavigationItemId.value)
    navigation.selectNext()
    assertTrue(navigation.isOverviewSelected.value)
    navigation.selectNext()
    navigation.toggleCurrentItemReviewed()
    assertEquals(setOf("a"), state.reviewedItemIds.value)
    assertEquals("b", navigation.selectedNavigationItemId.value)
    scope.cancel()
  }
}
