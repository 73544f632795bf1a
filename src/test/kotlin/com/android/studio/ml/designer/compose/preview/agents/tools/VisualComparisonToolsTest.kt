/*
 * Exercises compare_images and verify_batch_visual_parity on PNGs drawn by png, through a host
 * that offers only the visual comparison tool set. Both tools answer with JSON in the message.
 * compare_images returns an object with a verdict. The batch tool returns an array with the
 * filename and status of each image in the before folder, and it writes a markdown report to the
 * path given. The second test shows that an unreadable before image is counted as missing while
 * the report is still written.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.datamodel.tools.ToolSetId
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class VisualComparisonToolsTest {
  /** A 100×100 white image with a black box of [size] at [x], [y]. */
  private fun png(file: File, x: Int = 20, y: Int = 20, size: Int = 30): File {
    val image = BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB)
    with(image.createGraphics()) {
      color = Color.WHITE
      fillRect(0, 0, 100, 100)
      color = Color.BLACK
      fillRect(x, y, size, size)
      dispose()
    }
    // ImageIO.write does not create folders, so the parent folders are made first.
    file.parentFile.mkdirs()
    ImageIO.write(image, "png", file)
    return file
  }

  @Test
  fun `compare_images and verify_batch_visual_parity give verdicts by the similarity thresholds`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE))).use { host ->
      val before = png(host.file("shots/before/card.png"))
      // This image is drawn with the same arguments, so it is identical pixel for pixel and gives
      // MATCH.
      val same = png(host.file("shots/after/card.png"))
      // The box at 20..49 and the box at 60..94 do not overlap. That gives 900 + 1225 = 2125
      // differing pixels of 10000, about 21 percent, and a MISMATCH.
      val moved = png(host.file("shots/after/list.png"), x = 60, y = 60, size = 35)
      // before/list.png pairs with the moved after image. gone.png has no counterpart in the after
      // folder, so it becomes MISSING.
      png(host.file("shots/before/list.png"))
      png(host.file("shots/before/gone.png"))
      fun verdict(a: File, b: File) =
        Json.parseToJsonElement(host.call("compare_images", mapOf("image1Path" to a.path, "image2Path" to b.path)).response.message!!).jsonObject["verdict"]!!.jsonPrimitive.content
      assertEquals("MATCH", verdict(before, same))
      assertEquals("MISMATCH", verdict(before, moved))
      assertEquals(2, host.call("compare_images", mapOf("image1Path" to before.path, "image2Path" to same.path)).response.blobs.size)

      val report = host.file("shots/report.md")
      // The before and after arguments are folders, taken as the parents of the single images
      // above.
      val step = host.call("verify_batch_visual_parity", mapOf("beforeDirectoryPath" to before.parent, "afterDirectoryPath" to same.parent, "reportOutputPath" to report.path))
      val statuses = Json.parseToJsonElement(step.response.message!!).jsonArray.associate { it.jsonObject["filename"]!!.jsonPrimitive.content to it.jsonObject["status"]!!.jsonPrimitive.content }
      // Only card.png passes, which gives "1 of 3" in the report.
      assertEquals(mapOf("card.png" to "MATCH", "gone.png" to "MISSING", "list.png" to "MISMATCH"), statuses)
      assertTrue(report.readText().contains("1 of 3 screenshots pass."), report.readText())
    }

  @Test
  fun `verify_batch_visual_parity counts an image it can't read as missing, and still writes its report`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE))).use { host ->
      val before = host.file("shots/before/card.png", "not an image")
      val after = png(host.file("shots/after/card.png"))
      val report = host.file("shots/report.md")
      val step = host.call("verify_batch_visual_parity", mapOf("beforeDirectoryPath" to before.parent, "afterDirectoryPath" to after.parent, "reportOutputPath" to report.path))
      // single() also checks that the one before file produces exactly one entry.
      assertEquals("MISSING", Json.parseToJsonElement(step.response.message!!).jsonArray.single().jsonObject["status"]!!.jsonPrimitive.content)
      assertTrue(report.readText().contains("0 of 1 screenshots pass."), report.readText())
    }
}
