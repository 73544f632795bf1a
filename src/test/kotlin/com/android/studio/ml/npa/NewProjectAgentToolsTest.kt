/*
 * Tests three agent tools through ToolTestHost. Each test builds a host from an agent
 * configuration that enables the tool's set, seeds the state the tool reads, calls the tool by
 * name and checks the response message or status. The seeded state is a memory file, source files
 * or migration asset mappings. The recall test writes its note with MemoryTools outside the host.
 * It passes only if the tool reads the memory.json that DefaultSessionStorage resolves for the
 * host's project and conversation.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.import_.ImportProjectAgent
import com.android.studio.ml.npa.import_.MigrationConfiguration
import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.android.studio.ml.npa.tools.MemoryTools
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.AgentEnvironmentImpl
import com.google.studiobot.agentsdk.tools.DefaultSessionStorage
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class NewProjectAgentToolsTest {
  /**
   * A host with only the CHECK_TODOS_AND_FIXMES tool set; the second test uses it, while the other
   * two build hosts with their own configurations.
   */
  private fun host() = ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.CHECK_TODOS_AND_FIXMES)))

  @Test
  fun `the import agent's recall answers the note stored under the key, and an error for a key never noted`() =
    ToolTestHost(ImportProjectAgent.createAgentConfig(MigrationConfiguration(source = null))).use { host ->
      val root = DefaultSessionStorage(host.project, AgentEnvironmentImpl.getProductionEnvironment(host.project), host.conversation.id).root
      MemoryTools(root.resolve("memory.json")).noteDown("Project plan", "A notes app in blue", persistent = true, agentName = "planner")
      assertContains(host.call("recall", mapOf("key" to "Project plan")).response.message!!, "A notes app in blue")
      // host.answer holds the text reported after the last call, which must name the tool and its
      // result.
      assertContains(host.answer!!, "recall returned: ")
      // A key that was never noted must fail with ERROR_OCCURRED, not succeed with an empty
      // message.
      val missing = host.call("recall", mapOf("key" to "colors")).response
      assertEquals(ToolExecutionStatus.ERROR_OCCURRED, missing.executionStatus)
      assertContains(missing.message!!, "No note found for key: colors")
    }

  @Test
  fun `check_todos_and_fixmes lists the TODOs and FIXMEs by file, within the given directory`() =
    host().use { host ->
      host.file("app/src/Main.kt", "fun main() {\n  // TODO: show the list\n}\n")
      host.file("lib/Util.kt", "// FIXME wrong order\nval todoList = 1\n")
      val all = host.call("check_todos_and_fixmes", emptyMap()).response.message!!
      assertContains(all, "app/src/Main.kt\n  line 2: // TODO: show the list")
      assertContains(all, "lib/Util.kt\n  line 1: // FIXME wrong order")
      assertFalse("todoList" in all)
      val lib = host.call("check_todos_and_fixmes", mapOf("directory" to "lib")).response.message!!
      assertFalse("Main.kt" in lib)
      assertContains(lib, "Found 1 TODOs and FIXMEs")
    }

  @Test
  fun `query_asset_mappings finds the migrated assets by symbol and type, with the iOS tools`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.IMPORT_IOS_TOOLS))).use { host ->
      host.run {
        // Mappings are written into the host's root before any call, so the tool reads them from
        // there.
        val repository = MigrationAssetRepository(host.root)
        // AccentColor is a COLOR with a source asset path; AppIcon is an IMAGE added without one.
        repository.addMapping("AccentColor", AssetType.COLOR, "R.color.accent_color", "Assets.xcassets/AccentColor.colorset")
        repository.addMapping("AppIcon", AssetType.IMAGE, "R.drawable.app_icon")
      }
      // The fragment "accent" still finds the AccentColor mapping, and the COLOR filter keeps the
      // AppIcon image out of the JSON result.
      val colors = host.call("query_asset_mappings", mapOf("symbol" to "accent", "resourceType" to "COLOR")).response.message!!
      assertContains(colors, "\"androidSymbolId\":\"R.color.accent_color\"")
      assertFalse("app_icon" in colors)
      // AppIcon exists but is an IMAGE, so filtering by COLOR returns the empty JSON array.
      assertEquals("[]", host.call("query_asset_mappings", mapOf("symbol" to "AppIcon", "resourceType" to "COLOR")).response.message)
    }
}
