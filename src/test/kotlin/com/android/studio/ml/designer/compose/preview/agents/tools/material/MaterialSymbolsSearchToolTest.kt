package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.ModelTestHost
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.controller.TrajectoryPanelControllerTest
import com.google.studiobot.ui.TimelineItemUiState
import com.intellij.idea.StandinMaterialSymbolsServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class MaterialSymbolsSearchToolTest {
  @Test
  fun `material_symbol_search in the chat shows its sub-agent's symbol grid, and the pick goes back to the sub-agent, which is offered the download`() =
    StandinMaterialSymbolsServer().use { server ->
      System.setProperty("sml.materialSymbols.url", server.url)
      // The model "alpha" is saved as a local provider and awaited, so the chat has a model before
      // anything is sent.
      ModelTestHost(listOf("alpha")).use { test ->
        test.saveLocalProvider(setOf("alpha"))
        test.awaitModels(1)
        val chat = TrajectoryPanelControllerTest.Chat(test)
        // The finally cancels the chat's scope even after a timeout or a failed assertion, so its
        // coroutines do not outlive the test.
        try {
          runBlocking {
            withTimeout(60_000) {
              // The stand-in model, given the keywords as the sub-agent's task, calls the search tool.
              chat.send("""call material_symbol_search {"keywords": ["call find_material_symbols_tool {\"keywords\": [\"mask\"]}"]}""")
              // Waits until the timeline shows the nested find call. single fails if that call
              // appears more than once.
              val search = chat.timeline { it.timelineState.items.any { i -> i is TimelineItemUiState.ToolCall && i.toolName == "find_material_symbols_tool" } }
                .timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single { it.toolName == "find_material_symbols_tool" }
              // cards is a flow, and first suspends until the card for that key holds a payload
              // waiting for a choice.
              val grid = chat.controller.toolPresenterStore.cards.first { (it[search.key]?.payload as? MaterialIconSearchPayload<*>)?.status is MaterialIconSearchStatus.WaitingForChoice }
                .getValue(search.key).payload as MaterialIconSearchPayload<*>
              val mask = (grid.status as MaterialIconSearchStatus.WaitingForChoice).options.single { it.name == "mask" }
              // As a click on the grid's card does.
              grid.onChoiceSelected!!(MaterialSymbolSelection(mask.name, grid.varString, grid.colorString))
              val call = chat.answered(1).timelineState.items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
              assertEquals("material_symbol_search" to StepStatus.DONE, call.toolName to call.status)
              // The outer call's response prefixes the nested result with the name of the tool
              // that returned it.
              assertEquals("""find_material_symbols_tool returned: {"name":"mask","settings":"FILL0_wght400_GRAD0_opsz24"}""", call.response)
              // The sub-agent's model got the pick as the search tool's result, with the download tool offered.
              val afterPick = test.server.chatRequests.single { r ->
                r["messages"]!!.jsonArray.last().jsonObject["content"] == JsonPrimitive("""{"name":"mask","settings":"FILL0_wght400_GRAD0_opsz24"}""")
              }
              assertTrue(afterPick["tools"]!!.jsonArray.any { it.jsonObject["function"]!!.jsonObject["name"] == JsonPrimitive("download_material_symbol_tool") })
            }
          }
        } finally {
          chat.scope.cancel()
        }
      }
    }
}
