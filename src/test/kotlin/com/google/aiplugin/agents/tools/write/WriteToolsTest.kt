/*
 * Drives write_file, replace_file_content, multi_replace_file_content and delete_file through
 * ToolTestHost and checks three things: the files on disk, the permission requests in asked, and
 * the conversation's change record. Reverts go through changes.restoreAll inside host.run. In the
 * revert test the user's edits are made to the IDE document on the event thread inside a write
 * action, so that restoreAll has to find the agent's text among the user's own.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WriteToolsTest {
  @Test
  fun `write_file changes the file after approval, on record so that it can be reverted`() =
    ToolTestHost().use { host ->
      val file = host.file("notes.txt", "old\n")
      // Here the path is the File's full path, while later calls pass paths relative to the root;
      // the tool takes both.
      val step = host.call("write_file", mapOf("absolutePath" to file.path, "content" to "new\n"))
      assertEquals(StepStatus.DONE, step.status)
      assertEquals("new\n", file.readText())
      // The approval request carries the proposed content, and single() shows that exactly one
      // request was asked.
      assertEquals("new\n", (host.asked.single() as FilePermissionRequest).newContent)
      host.call("write_file", mapOf("absolutePath" to "src/Created.kt", "content" to "class Created\n"))
      assertTrue(host.file("src/Created.kt").exists())
      // The record holds one entry per file, in the order written, including the file the agent
      // created.
      assertEquals(listOf("notes.txt", "Created.kt"), host.conversation.changes.map { it.file.name })
      // Restoring brings back the old text and deletes the file that did not exist before.
      host.run { host.conversation.changes.restoreAll() }
      assertEquals("old\n", file.readText())
      assertFalse(host.file("src/Created.kt").exists())
    }

  @Test
  fun `write_file leaves the file as it is when the user refuses`() =
    ToolTestHost().use { host ->
      val file = host.file("notes.txt", "old\n")
      // A denial leaves the file and the record untouched, and the step reports the rejection.
      val step = host.call("write_file", mapOf("absolutePath" to file.path, "content" to "new\n"), answer = PermissionDecision.Denied("no"))
      assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, step.response.executionStatus)
      assertEquals("old\n", file.readText())
      assertTrue(host.conversation.changes.isEmpty)
    }

  @Test
  fun `replace_file_content replaces text that occurs once, and refuses text that is missing or repeated`() =
    ToolTestHost().use { host ->
      val file = host.file("A.kt", "val a = 1\nval b = 1\n")
      assertEquals(StepStatus.DONE, host.call("replace_file_content", mapOf("absolutePath" to "A.kt", "oldText" to "val b = 1", "newText" to "val b = 2")).status)
      assertEquals("val a = 1\nval b = 2\n", file.readText())
      val missing = host.call("replace_file_content", mapOf("absolutePath" to "A.kt", "oldText" to "val c", "newText" to "x"))
      assertEquals(ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE, missing.response.executionStatus)
      // "val" occurs twice, which is refused with INVALID_ARGUMENTS, a different status from text
      // not found, and the file keeps its text.
      val repeated = host.call("replace_file_content", mapOf("absolutePath" to "A.kt", "oldText" to "val", "newText" to "var"))
      assertEquals(ToolExecutionStatus.INVALID_ARGUMENTS, repeated.response.executionStatus)
      assertEquals("val a = 1\nval b = 2\n", file.readText())
    }

  @Test
  fun `multi_replace_file_content makes each replacement in the text the ones before left`() =
    ToolTestHost().use { host ->
      val file = host.file("A.kt", "fun a() = b()\n")
      // The second oldText exists only after the first replacement, so replacements apply in
      // order: "fun a() = b()" becomes "fun c() = b()" and then "fun c() = d()".
      val replacements = listOf(mapOf("oldText" to "a()", "newText" to "c()"), mapOf("oldText" to "c() = b()", "newText" to "c() = d()"))
      host.call("multi_replace_file_content", mapOf("absolutePath" to "A.kt", "replacements" to replacements))
      assertEquals("fun c() = d()\n", file.readText())
    }

  @Test
  fun `delete_file deletes the files on record`() =
    ToolTestHost().use { host ->
      val a = host.file("a.txt", "a")
      val b = host.file("b.txt", "b")
      // Both paths go in one call, which asks one permission whose description joins the resolved
      // paths with a comma.
      val step = host.call("delete_file", mapOf("absolutePaths" to listOf("a.txt", "b.txt")))
      assertEquals(StepStatus.DONE, step.status)
      assertFalse(a.exists() || b.exists())
      assertEquals("Delete ${a.path}, ${b.path}", host.asked.single().description)
      // contents() gives an empty string for both deleted files.
      assertEquals(listOf("", ""), host.conversation.changes.map { it.contents() })
    }

  @Test
  fun `revert takes back only the agent's text, and refuses where the file no longer has it`() =
    ToolTestHost().use { host ->
      val file = host.file("notes.txt", "k\n")
      host.call("write_file", mapOf("absolutePath" to file.path, "content" to "k\nx\n"))
      // Refreshing the VFS first lets the IDE see the text the tool wrote before the document is
      // fetched.
      val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)!!)!!
      // The user then types the agent's text once more, and a line above it.
      SwingUtilities.invokeAndWait { runWriteAction { document.setText("z\nk\nx\nq\nx\n") } }
      host.run { host.conversation.changes.restoreAll() }
      // The agent added the x after k; the user's document is z, k, x, q, x, and only the x after
      // k is taken out, leaving z, k, q, x.
      assertEquals("z\nk\nq\nx\n", file.readText())

      val cut = host.file("cut.txt", "one\ntwo\n")
      // The agent's write removes the line "two", leaving "one".
      host.call("write_file", mapOf("absolutePath" to cut.path, "content" to "one\n"))
      val cutDocument = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(cut)!!)!!
      SwingUtilities.invokeAndWait { runWriteAction { cutDocument.setText("on") } }
      // The document no longer holds "one\n", so restoreAll throws RevertFilesException, which
      // runBlocking rethrows out of host.run.
      assertFailsWith<AgentChanges.RevertFilesException> { host.run { host.conversation.changes.restoreAll() } }
      // The failed revert leaves the user's text as it is.
      assertEquals("on", cutDocument.text)
    }
}
