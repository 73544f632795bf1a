package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadRenderer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RenderComposePreviewToolTest {
  /** The texts and descriptions the registered card shows once [expected] is among them. */
  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  private fun cardTexts(host: ToolTestHost, step: ToolCallStep, expected: String): List<String> {
    val payload = step.payload as RenderComposePreviewTool.Payload
    val renderer = ToolPayloadRenderer.EP_NAME.extensionList.first { it.canRender(payload) } as ToolPayloadRenderer<RenderComposePreviewTool.Payload, PayloadController>
    val controller = renderer.createController(host.project, step.id, step, payload)!!
    return ImageComposeScene(800, 900).use { scene ->
      scene.setContent { renderer.Render(payload, controller) }
      val deadline = System.currentTimeMillis() + 10_000
      var texts: List<String>
      do {
        Thread.sleep(50)
        scene.render()
        texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.flatMap {
          it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
      } while (expected !in texts && System.currentTimeMillis() < deadline)
      texts
    }
  }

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
      assertTrue("MyCardPreview" in cardTexts(host, first, "MyCardPreview"))

      val second = host.call("render_compose_preview", args)
      val again = second.payload as RenderComposePreviewTool.Payload
      assertNotNull(again.previousImageBlob)
      assertEquals(2, again.previewRenderCount)
      assertTrue(cardTexts(host, second, "Diff").containsAll(listOf("New", "Split", "Diff")))

      val wrong = host.call("render_compose_preview", mapOf("filePath" to file, "composableName" to "X"))
      assertEquals(ToolExecutionStatus.ERROR_OCCURRED, wrong.response.executionStatus)
      assertTrue(wrong.response.message!!.startsWith("Failed to find preview element 'X' in Ui.kt"), wrong.response.message)
    }
}
