package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.idea.StandinMaterialSymbolsServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MaterialSymbolsSearchToolTest {
  @Test
  fun `material_symbol_search, which the default agent offers, runs a sub-agent that downloads the symbol with the symbol tools`() =
    StandinMaterialSymbolsServer().use { server ->
      System.setProperty("sml.materialSymbols.url", server.url)
      ToolTestHost().use { host ->
        // The stand-in model, given the keywords as the sub-agent's task, calls the download tool they name.
        val step = host.call("material_symbol_search", mapOf("keywords" to listOf("call download_material_symbol_tool {\"name\": \"mask\"}")))
        assertEquals(ToolExecutionStatus.SUB_AGENT_RESULT, step.response.executionStatus, step.response.message)
        assertTrue(step.response.message!!.startsWith("download_material_symbol_tool returned: "), step.response.message)
        assertTrue(step.response.message!!.contains("val Mask: ImageVector ="), step.response.message)
      }
    }
}
