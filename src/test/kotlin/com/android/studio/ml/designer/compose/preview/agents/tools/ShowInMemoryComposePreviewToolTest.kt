/*
 * Sends Kotlin source text to show_in_memory_compose_preview, with a file of the sample app as
 * context. A snippet with two previews and a plain composable returns three things: a text layout
 * tree per preview under its name, one image blob per preview at that preview's size, and a card
 * showing each image under its label. After that, code without previews, code that fails to
 * compile, and a layout file as the context are each tried.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.cardTexts
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShowInMemoryComposePreviewToolTest {
  private val header = "import androidx.compose.runtime.Composable\nimport androidx.compose.ui.tooling.preview.Preview\n\n"

  @Test
  fun `show_in_memory_compose_preview compiles the code and renders each of its previews with its name`() =
    // The general-purpose agent offers it.
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val context = host.file("app/src/main/java/com/example/Ui.kt").path
      // Only LightCard sets a size. Helper has no @Preview, so it is not rendered, which is why
      // the reply counts 2.
      val code = header +
        "@Preview(name = \"Card (Light)\", widthDp = 120, heightDp = 80)\n@Composable\nfun LightCard() { MyCard(\"Hi\") }\n\n" +
        "@Preview(name = \"Card (Dark)\")\n@Composable\nfun DarkCard() { MyCard(\"Hi\") }\n\n@Composable\nfun Helper() {}\n"
      val step = host.call("show_in_memory_compose_preview", mapOf("code" to code, "contextFilePath" to context))
      assertEquals(ToolExecutionStatus.OK, step.response.executionStatus, step.response.message)
      // Each section is headed by the preview's name parameter. DarkCard has no size and lays out
      // at 360 by 640. The text node is inset 8 on each side, for example 120 - 8 = 112 and 360 -
      // 8 = 352.
      assertEquals(
        "Rendered 2 preview(s).\n\n### Card (Light)\nNode (left: 0, top: 0, right: 120, bottom: 80)\n  Node (left: 8, top: 8, right: 112, bottom: 28) text=\"Card (Light)\"" +
          "\n\n### Card (Dark)\nNode (left: 0, top: 0, right: 360, bottom: 640)\n  Node (left: 8, top: 8, right: 352, bottom: 28) text=\"Card (Dark)\"",
        step.response.message,
      )
      val payload = step.payload as ShowInMemoryComposePreviewTool.Payload
      assertEquals(listOf("Card (Light)", "Card (Dark)"), payload.labels)
      // Entries of imageBlobs may be null, hence the !!. LightCard's image is 120 by 80 pixels,
      // the same numbers as its size in dp.
      val image = ImageIO.read(payload.imageBlobs[0]!!.path.toFile())
      assertEquals(120 to 80, image.width to image.height)
      // The registered card shows each image under its label.
      assertEquals(listOf("Card (Light)", "Card (Dark)"), cardTexts(host, step, "Card (Dark)"))

      val none = host.call("show_in_memory_compose_preview", mapOf("code" to header + "@Composable\nfun Plain() {}\n", "contextFilePath" to context))
      assertEquals("No @Preview composable functions found in the provided code.", none.response.message)
      // The unclosed parameter list makes compilation fail. The message names a generated file
      // starting with DynamicComposePreview_ and contains the phrase "failed to compile:".
      val broken = host.call("show_in_memory_compose_preview", mapOf("code" to header + "@Preview\n@Composable\nfun Broken( {\n", "contextFilePath" to context))
      assertTrue(broken.response.message!!.startsWith("The file DynamicComposePreview_"), broken.response.message)
      assertTrue(broken.response.message!!.contains("failed to compile:"), broken.response.message)
      // The context file may be any file of the module, such as a layout.
      val layout = host.file("app/src/main/res/layout/main.xml", "<FrameLayout/>\n").path
      val fromLayout = host.call("show_in_memory_compose_preview", mapOf("code" to header + "@Preview\n@Composable\nfun P() {}\n", "contextFilePath" to layout))
      assertEquals(ToolExecutionStatus.OK, fromLayout.response.executionStatus, fromLayout.response.message)
    }
}
