/*
 * Checks how file paths in agent answers become markdown links. An existing path with a line
 * number becomes a file URL with an #L anchor, while missing files, fenced code and a sub-agent's
 * reply keep their text. The first test also follows such a link through TrajectoryPanelController
 * to the editor opener. The second calls PathTracker.linkifyMarkdown directly for each
 * line-fragment form.
 */
package com.android.studio.ml.linkify

import com.android.studio.ml.agents.CoderAgent
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.controller.TrajectoryPanelController
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class LinkifyTest {
  @Test
  fun `paths in an answer become links that open the file at the line, missing paths and fenced code stay text`() =
    ToolTestHost().use { host ->
      val main = host.file("src/Main.kt", "package demo\n\nfun main() {}\n")
      // Reads the file through the tool before the query whose answer is expected to link it.
      host.call("read_file", mapOf("absolutePath" to "src/Main.kt"))
      host.run { host.conversation.submitUserQuery("See src/Main.kt:3, src/Gone.kt:3 and ```src/Main.kt:3```", emptyList(), emptyList()) }
      val url = "file://${main.canonicalPath}#L3"
      // Only the existing file gets a link; Gone.kt and the copy inside the code fence stay as
      // written.
      assertEquals("Echo: See [src/Main.kt#L3]($url), src/Gone.kt:3 and ```src/Main.kt:3```", host.answer)

      val opened = mutableListOf<Pair<String, Int>>()
      // Replaces the opener with one that records the file and line and returns null. It is reset
      // in finally so later tests open files normally.
      FileEditorManager.opener = { file, line -> opened += file.name to line; null }
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
      try {
        val controller = TrajectoryPanelController(host.project, scope) {}
        host.run {
          withContext(Dispatchers.Swing) { controller.onAction(TrajectoryEvent.OpenUrl(url)) }
          // Polls every 20 ms because the link is opened asynchronously on the Swing dispatcher.
          while (opened.isEmpty()) delay(20)
        }
        // The #L3 anchor arrives at the opener as 2, a zero-based line.
        assertEquals("Main.kt" to 2, opened.first())
      } finally {
        FileEditorManager.opener = null
        scope.cancel()
      }
    }

  @Test
  fun `line fragments become #L anchors, a column after the start line is no end line`() =
    ToolTestHost().use { host ->
      val file = host.file("src/A.kt", "a\n").canonicalPath
      val tracker = PathTracker(basePathOverride = host.root.path)
      fun link(text: String) = host.run { tracker.linkifyMarkdown(text, true, host.project) }
      assertEquals("at [src/A.kt#L12](file://$file#L12)", link("at $file:12:5-20"))
      assertEquals("at [src/A.kt#L10-L20](file://$file#L10-L20)", link("at $file#L10-20"))
      assertEquals("at [src/A.kt#L7](file://$file#L7).", link("at `$file:7`."))
      // An existing markdown link is left alone, and a missing path in backticks stays code.
      assertEquals("[x]($file) and `no/such/file.kt`", link("[x]($file) and `no/such/file.kt`"))
    }

  @Test
  fun `a sub-agent's answer goes to its parent as written, its paths not made links`() =
    ToolTestHost(AgentConfigurations.customAgent(subAgents = listOf(CoderAgent.getAgentConfig()))).use { host ->
      val main = host.file("src/Main.kt", "package demo\n\nfun main() {}\n").canonicalPath
      val call = host.call("coder_agent", mapOf("task" to "See $main:3"))
      // The parent receives the bare absolute path with its :3 suffix, with no link markup.
      assertEquals("Echo: See $main:3", call.response.message)
    }
}
