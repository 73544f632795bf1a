/*
 * Tests the sml.GenerateUnitTests action. event() writes a file into the project, looks up its
 * virtual and PSI files, and builds an EditorPopup action event that carries them as data. It runs
 * the action's update, so the presentation reflects that file. The test checks the label shown for
 * a test file and that a build script hides the action. It then clicks the item in the popup menu
 * of a source file's StandinEditor and waits for the chat service to open a conversation whose
 * first step is the user's query.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.waitFor
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.idea.StandinEditor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.io.File
import javax.swing.JMenuItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class GenerateUnitTestsTest {
  private fun ModelTestHost.event(path: String, text: String): AnActionEvent {
    // Parent folders are created first, so nested paths such as lib/src/... can be written.
    val file = File(host.projectDir.toFile(), path).apply { parentFile.mkdirs(); writeText(text) }
    // The file was just written on disk, so the VFS must be refreshed before it can find the file.
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)!!
    // PSI lookups need read access.
    val psiFile = runReadAction { PsiManager.getInstance(host.project).findFile(virtualFile) }
    // DataContext is queried by key name, so the map is keyed by each key's name.
    val data = mapOf(CommonDataKeys.PROJECT.name to host.project, CommonDataKeys.VIRTUAL_FILE.name to virtualFile, CommonDataKeys.PSI_FILE.name to psiFile)
    val action = ActionManager.getInstance().getAction("sml.GenerateUnitTests")!!
    // update runs before the event is returned, so callers can read the presentation's text and
    // visibility directly.
    return AnActionEvent.createEvent(action, DataContext { data[it] }, "EditorPopup").also(action::update)
  }

  @Test
  fun `Generate Unit Tests in the editor menu of a source file asks the agent in a new conversation, a test file is updated and a build script is not offered`() =
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("alpha"))
      // Waits until one model is available, so the action has a model to ask.
      test.awaitModels(1)
      // Includes :lib in the build settings before any file under lib is written.
      File(test.host.projectDir.toFile(), "settings.gradle.kts").writeText("include(\":lib\")\n")
      val update = test.event("lib/src/test/kotlin/BTest.kt", "class BTest\n")
      // A file under src/test is offered the update label instead of the generate label.
      assertEquals("Update Unit Tests", update.presentation.text)
      // A build script in the same module gets no enabled or visible item.
      assertFalse(test.event("lib/build.gradle.kts", "plugins { kotlin(\"jvm\") }\n").presentation.isEnabledAndVisible)
      // The source file is read back from the event's data context.
      val b = test.event("lib/src/main/kotlin/B.kt", "class B\n").getData(CommonDataKeys.VIRTUAL_FILE)!!
      val menu = StandinEditor(test.host, b, FileDocumentManager.getInstance().getDocument(b)!!).textPane.componentPopupMenu
      (menu.components.single { (it as JMenuItem).text == "AI: Generate Unit Tests" } as JMenuItem).doClick()
      val service = ChatInteractionService.getInstance(test.host.project) as ChatInteractionServiceImpl
      // waitFor polls until the chat tool window has a conversation id.
      waitFor("the conversation") { service.toolWindowConversationId.value != null }
      val conversation = ConversationManager.getInstance(test.host.project).getConversation(service.toolWindowConversationId.value!!)!!
      // The query step is added asynchronously after the conversation exists.
      waitFor("the query") { conversation.state.value.trajectory.steps.isNotEmpty() }
      assertEquals("Generate Unit Tests for B.kt", (conversation.state.value.trajectory.steps.first() as UserQueryStep).query)
    }
}
