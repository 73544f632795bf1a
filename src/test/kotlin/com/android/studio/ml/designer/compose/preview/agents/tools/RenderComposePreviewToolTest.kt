/*
 * Calls render_compose_preview and visual_lint_service_tool on the sample app's MyCardPreview
 * through a default ToolTestHost. The first test follows one preview through several renders. The
 * first render has no previous image, and clicking its card opens the editor. The second render
 * keeps the earlier image and offers New, Split and Diff. An edit made through write_file changes
 * the rendered height, and an unknown name fails. The second test only checks that the lint tool
 * answers with a list.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.designer.compose.preview.agents.cardTexts
import com.android.studio.ml.designer.compose.preview.agents.texts
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.fileEditor.FileEditorManager
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RenderComposePreviewToolTest {
  /**
   * Collects a node's texts plus its content description, or nothing when it has none. Cards can
   * then be searched by image descriptions as well as by visible text.
   */
  private val read = { node: SemanticsNode -> node.texts() + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

  @Test
  fun `render_compose_preview shows the image, then New, Split and Diff against the previous render`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val file = host.file("app/src/main/java/com/example/Ui.kt").path
      val args = mapOf("filePath" to file, "composableName" to "MyCardPreview")
      val first = host.call("render_compose_preview", args)
      assertEquals(ToolExecutionStatus.OK, first.response.executionStatus, first.response.message)
      val payload = first.payload as RenderComposePreviewTool.Payload
      assertNotNull(payload.imageBlob)
      assertNull(payload.previousImageBlob)
      // Clicking the image opens the composable in the editor.
      var opened: Pair<String, Int>? = null
      // Replaces the editor opener with a lambda that records the file path and line instead of
      // opening anything, and returns null.
      FileEditorManager.opener = { f, line -> opened = f.path to line; null }
      // The trailing block uses waitFor to hold until the recorded open is set. That shows the
      // click reached the opener.
      assertTrue("MyCardPreview" in cardTexts(host, first, "MyCardPreview", read) { waitFor("the editor") { opened != null } })
      assertEquals(file to 10, opened)

      val second = host.call("render_compose_preview", args)
      val again = second.payload as RenderComposePreviewTool.Payload
      assertNotNull(again.previousImageBlob)
      // previewRenderCount counts this preview's renders so far, which is 2 after the second call.
      assertEquals(2, again.previewRenderCount)
      // The second render has a previous image, so its card shows the New, Split and Diff choices.
      assertTrue(cardTexts(host, second, "Diff", read).containsAll(listOf("New", "Split", "Diff")))

      // After the agent changes the preview's height, the render has the new size.
      host.call("write_file", mapOf("absolutePath" to file, "content" to File(file).readText().replace("heightDp = 100", "heightDp = 150")))
      val taller = ImageIO.read((host.call("render_compose_preview", args).payload as RenderComposePreviewTool.Payload).imageBlob!!.path.toFile())
      val before = ImageIO.read(again.imageBlob!!.path.toFile())
      // The width is unchanged and the height grows by half. A 200 by 100 image becomes 200 by
      // 150, and 100 * 3 / 2 is exactly 150 in integer arithmetic.
      assertEquals(before.width to before.height * 3 / 2, taller.width to taller.height)

      // An unknown composable name gives ERROR_OCCURRED. The message starts the same way as
      // ComposeRenderer's not-found error.
      val wrong = host.call("render_compose_preview", mapOf("filePath" to file, "composableName" to "X"))
      assertEquals(ToolExecutionStatus.ERROR_OCCURRED, wrong.response.executionStatus)
      assertTrue(wrong.response.message!!.startsWith("Failed to find preview element 'X' in Ui.kt"), wrong.response.message)
    }

  @Test
  fun `visual_lint_service_tool, which the default agent offers, answers the preview's visual lint issues as a list`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val file = host.file("app/src/main/java/com/example/Ui.kt").path
      // The host uses the default agent, with no tool set narrowed, so this call also shows that
      // the tool is offered by default.
      val step = host.call("visual_lint_service_tool", mapOf("filePath" to file, "composableName" to "MyCardPreview"))
      assertEquals(ToolExecutionStatus.OK, step.response.executionStatus, step.response.message)
      assertTrue(step.response.message!!.startsWith("["), step.response.message)
    }
}
