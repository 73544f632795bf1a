package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.ModelTestHost
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.idea.StandinEditor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AgentChangesReviewTest {
  @Test
  fun `reviewing a changed file steps through the agent's changes, and rejecting one puts back only its lines`() =
    ModelTestHost().use { test ->
      val project = test.host.project
      val path = Path.of(project.basePath!!).resolve("A.kt")
      val original = (1..12).joinToString("") { "line $it\n" }
      val changed = original.replace("line 2\n", "line two\n").replace("line 11\n", "line eleven\n")
      Files.writeString(path, changed)
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      val conversation = ConversationManager.getInstance(project).createConversation()
      conversation.changes.getChangesFor(file, original).record(changed)
      val state = AgentChangesDrawerState.getInstance(project)
      val context = DataContext { id -> mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file)[id] }
      fun event(action: AnAction) = AnActionEvent.createEvent(action, context, "test").also(action::update)
      SwingUtilities.invokeAndWait {
        FileEditorManager.opener = { f, _ -> StandinEditor(test.host, f, FileDocumentManager.getInstance().getDocument(f)!!) }
        state.reviewChange(state.changesFor(conversation.id).single())
        val session = state.changes.value.single().inlineDiffSession!!
        val (first, second) = session.controls.value
        assertSame(first, session.selectedControl.value)
        val next = NextDiffAction()
        assertTrue(event(next).presentation.isEnabledAndVisible)
        next.actionPerformed(event(next))
        assertSame(second, session.selectedControl.value)
        RejectChangeAction().actionPerformed(event(RejectChangeAction()))
        assertEquals(listOf(first), session.controls.value)
        // With one change left there is none to step to.
        assertFalse(event(next).presentation.isEnabledAndVisible)
      }
      assertEquals(original.replace("line 2\n", "line two\n"), Files.readString(path))
      // The editor shows the revert before the host goes.
      SwingUtilities.invokeAndWait {}
    }
}
