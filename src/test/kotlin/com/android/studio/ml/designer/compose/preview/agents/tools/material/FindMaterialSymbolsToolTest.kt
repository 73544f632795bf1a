package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.idea.StandinMaterialSymbolsServer
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FindMaterialSymbolsToolTest {
  @Test
  fun `find_material_symbols_tool shows a grid, answers the clicked symbol, and download_material_symbol_tool gives its code`() =
    StandinMaterialSymbolsServer().use { server ->
      System.setProperty("sml.materialSymbols.url", server.url)
      ToolTestHost().use { host ->
        var step: ToolCallStep? = null
        // step is written on the worker thread and read only after join.
        val call = thread { step = host.call("find_material_symbols_tool", mapOf("keywords" to listOf("mask", "theater"))) }
        // Polls every 50 ms, up to 200 times or about 10 seconds. firstNotNullOf throws if no step
        // ever reaches WaitingForChoice.
        val waiting = generateSequence { Thread.sleep(50); host.conversation.state.value.trajectory.steps }.take(200)
          .firstNotNullOf { steps -> steps.filterIsInstance<ToolCallStep>().lastOrNull { (it.payload as? MaterialIconSearchPayload<*>)?.status is MaterialIconSearchStatus.WaitingForChoice } }
        val payload = waiting.payload as MaterialIconSearchPayload<*>
        // The assertion is order-sensitive: theater_comedy comes before mask.
        assertEquals(listOf(ChoiceOption("theater_comedy"), ChoiceOption("mask")), (payload.status as MaterialIconSearchStatus.WaitingForChoice).options)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val renderer = ToolPayloadRenderer.EP_NAME.extensionList.first { it.canRender(payload) } as ToolPayloadRenderer<MaterialIconSearchPayload<*>, MaterialIconSearchController>
        val controller = renderer.createController(host.project, waiting.id, waiting, payload)!!
        ImageComposeScene(600, 400).use { scene ->
          scene.setContent { renderer.Render(payload, controller) }
          val deadline = System.currentTimeMillis() + 10_000
          // Option images arrive asynchronously, so the scene is re-rendered every 50 ms until
          // both are present or 10 seconds pass.
          while (controller.optionImages.size < 2 && System.currentTimeMillis() < deadline) { Thread.sleep(50); scene.render() }
          assertEquals(setOf("theater_comedy", "mask"), controller.optionImages.keys)
          // A click on the "mask" card answers it.
          val card = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .first { "mask" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            .let { text -> generateSequence(text) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null } }
          card.config[SemanticsActions.OnClick].action!!.invoke()
        }
        // Waits up to 10 seconds. If the call has not finished, step is still null and the !!
        // below fails.
        call.join(10_000)
        assertEquals("""{"name":"mask","settings":"FILL0_wght400_GRAD0_opsz24"}""", step!!.response.message)

        // The color is given without alpha, and the code gets a full FF alpha: #FF0000 becomes
        // 0xFFFF0000.
        val kotlin = host.call("download_material_symbol_tool", mapOf("name" to "mask", "color" to "#FF0000"))
        assertEquals(ToolExecutionStatus.OK, kotlin.response.executionStatus, kotlin.response.message)
        assertTrue(kotlin.response.message!!.contains("val Mask: ImageVector ="), kotlin.response.message)
        assertTrue(kotlin.response.message!!.contains("fill = SolidColor(Color(0xFFFF0000))"), kotlin.response.message)
        // With format set to xml, the answer is a vector drawable rather than Kotlin code.
        val xml = host.call("download_material_symbol_tool", mapOf("name" to "mask", "format" to "xml")).response.message!!
        assertTrue(xml.startsWith("<vector") && xml.contains("android:pathData=\"M"), xml)
        // A name that the server does not know gives ERROR_OCCURRED.
        assertEquals(ToolExecutionStatus.ERROR_OCCURRED, host.call("download_material_symbol_tool", mapOf("name" to "nothing")).response.executionStatus)
      }
    }
}
