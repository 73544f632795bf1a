/*
 * Tests Quick Edit from start to finish. quickEdit writes A.kt, opens a StandinEditor with the
 * first line selected, and performs sml.InlineEdit on the Swing thread. The action stores a
 * manager under INLINE_EDIT_MANAGER_KEY, and the manager's controller is driven on that thread.
 * The tests cover an answer in the panel and its hand-off to the chat window, a write that waits
 * for approval and is continued and approved in chat, with its edit card rebuilt after a restart
 * on the same folders, the advertiser shown when no model is configured, and canSubmitQuery's
 * rules. awaitTrue polls because the agent works on other threads.
 */
package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.bot.ui.compose.payloadrenderer.FileEditToolPayloadRenderer
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.controller.TrajectoryPanelControllerTest
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.idea.StandinEditor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class InlineEditTest {
  /**
   * Polls every 20 ms for up to 20 seconds and fails with the message what if the check never
   * passes.
   */
  private fun awaitTrue(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!check()) {
      // The deadline is checked before each sleep, so a check that never becomes true fails the
      // test instead of hanging it.
      assertTrue(System.currentTimeMillis() < deadline, what)
      Thread.sleep(20)
    }
  }

  /** Performs Quick Edit in an editor of a new file, with its first line selected. */
  private fun quickEdit(test: ModelTestHost): StandinEditor {
    val project = test.host.project
    val path = Path.of(project.basePath!!).resolve("A.kt")
    Files.writeString(path, "fun a() = 1\nfun b() = 2\n")
    // The file was written through NIO, so the VFS is refreshed to find it.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    lateinit var editor: StandinEditor
    // The editor, the selection and the action all run on the Swing thread.
    SwingUtilities.invokeAndWait {
      editor = StandinEditor(test.host, file, FileDocumentManager.getInstance().getDocument(file)!!)
      editor.selectionModel.setSelection(0, 11)
      val action = ActionManager.getInstance().getAction("sml.InlineEdit")!!
      val keys = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)
      // update runs first so the presentation can be checked before the action is performed.
      val e = AnActionEvent.createEvent(action, DataContext { keys[it] }, "test").also(action::update)
      assertTrue(e.presentation.isEnabledAndVisible)
      action.actionPerformed(e)
    }
    return editor
  }

  @Test
  fun `quick edit on a selection answers in its panel, and Continue in chat opens the conversation in the chat`() =
    ModelTestHost(listOf("alpha")).use { test ->
      test.saveLocalProvider(setOf("alpha"))
      test.awaitModels(1)
      // The action left its manager on the editor.
      val manager = quickEdit(test).getUserData(INLINE_EDIT_MANAGER_KEY)!!
      val controller = manager.controller!!
      assertEquals(listOf("Lines 1-1", "A.kt"), controller.agentContext.map { (it as? TextContextElement)?.displayName ?: (it as FileContextElement).file.name })
      // Query changes and submissions go through the Swing thread, like user input.
      SwingUtilities.invokeAndWait {
        controller.setQuery("Rename a")
        controller.submitRequest()
      }
      awaitTrue("answered") { controller.isTaskCompleted.value }
      // The reply repeats the query and then quotes the selected code with its line range and
      // file.
      assertTrue(controller.agentOutput.value.startsWith("Echo: Rename a\n\nThe selected code, lines 1-1 of A.kt:\n```\nfun a() = 1\n```"), controller.agentOutput.value)
      // Kept to compare with the chat window's conversation after the hand-off.
      val conversation = controller.conversation!!.id
      SwingUtilities.invokeAndWait { controller.openConversationInChatWindow() }
      assertEquals(conversation, (ChatInteractionService.getInstance(test.host.project) as ChatInteractionServiceImpl).toolWindowConversationId.value)
      // The manager drops its controller once the conversation moves to the chat.
      assertNull(manager.controller)
    }

  @Test
  fun `a request that waits for approval goes on in the chat after Continue in chat, which shows its approval, and its edit card after a restart`() {
    // Kept outside use so its configDir and projectDir can be reused for the restart below.
    val first = ModelTestHost(listOf("alpha"))
    first.use { test ->
      test.saveLocalProvider(setOf("alpha"))
      test.awaitModels(1)
      val controller = quickEdit(test).getUserData(INLINE_EDIT_MANAGER_KEY)!!.controller!!
      SwingUtilities.invokeAndWait {
        // A query in this form makes the model call write_file with these arguments, which needs
        // approval.
        controller.setQuery("call write_file {\"absolutePath\": \"Notes.txt\", \"content\": \"hello\"}")
        controller.submitRequest()
      }
      // continueInChat becomes non-null once the agent stops to wait.
      awaitTrue("the agent waits") { controller.continueInChat.value != null }
      SwingUtilities.invokeAndWait { controller.openConversationInChatWindow() }
      // Chat drives the chat panel on its own scope, which the finally block cancels.
      val chat = TrajectoryPanelControllerTest.Chat(test)
      try {
        runBlocking {
          // Waits for a state whose input area asks for permission.
          val asked = chat.timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
          // Approves using the request's key.
          chat.act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
          chat.answered(1)
        }
        // The approved write created the file under the project.
        assertTrue(Files.exists(Path.of(test.host.project.basePath!!, "Notes.txt")))
      } finally {
        // Cancelled even when an assertion fails, so no coroutine outlives the host.
        chat.scope.cancel()
      }
    }
    // After a restart the write's step shows its edit card again.
    ModelTestHost(listOf("alpha"), first.configDir, first.host.projectDir).use { test ->
      test.saveLocalProvider(setOf("alpha"))
      // The model list must be loaded again in the new host before the chat is opened.
      test.awaitModels(1)
      val chat = TrajectoryPanelControllerTest.Chat(test)
      try {
        runBlocking {
          // The restored timeline holds exactly one tool call, the write.
          val write = chat.timeline { it.timelineState.items.isNotEmpty() }.timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
          // Cards are stored by the timeline item's key.
          val card = chat.controller.toolPresenterStore.get(write.key)!!
          assertIs<FileEditToolPayloadRenderer>(card.renderer)
          val payload = card.payload as FileEditToolPayload<*>
          // The content is one line, so the diff counts one added line.
          assertEquals("Created Notes.txt" to 1, payload.completedDisplayText to payload.diffInfo?.plus)
        }
      } finally {
        chat.scope.cancel()
      }
    }
  }

  @Test
  fun `without a model quick edit advertises the feature instead`() =
    ModelTestHost(listOf("alpha")).use { test ->
      val editor = quickEdit(test)
      // Without a model, no manager is stored on the editor.
      assertNull(editor.getUserData(INLINE_EDIT_MANAGER_KEY))
      val advertiser = test.host.project.service<GeminiAdvertiserService>()
      // The advertiser's dialog appears asynchronously.
      awaitTrue("advertised") { advertiser.dialog != null }
      // Disposed on the Swing thread so it is not left open.
      SwingUtilities.invokeAndWait { advertiser.dialog!!.dispose() }
    }

  @Test
  fun `a request can be sent once it has text and a model, and not while one runs`() {
    // One model, m, is listed and selected.
    val picker = mutableStateOf(ModelPickerUiState(listOf(ModelPickerUiState.ModelItem("m", "Model")), "m"))
    val generating = mutableStateOf(false)
    // A query made only of whitespace.
    val query = TextFieldState(" ")
    // Blank text cannot be sent.
    assertFalse(canSubmitQuery(query, picker, generating))
    query.edit { replace(0, length, "Fix it") }
    assertTrue(canSubmitQuery(query, picker, generating))
    generating.value = true
    // Nothing can be sent while a request is generating.
    assertFalse(canSubmitQuery(query, picker, generating))
    generating.value = false
    // An empty picker state has no selected model, which also blocks sending.
    picker.value = ModelPickerUiState()
    assertFalse(canSubmitQuery(query, picker, generating))
  }
}
