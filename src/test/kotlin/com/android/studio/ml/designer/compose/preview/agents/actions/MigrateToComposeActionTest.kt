/*
 * Checks that Migrate Project to Compose starts the migration agent's conversation in the chat
 * tool window. The test waits for the model's answer. The system instructions must hold the
 * functional parity step and a module section built from the sample app's Gradle module and
 * manifest. Two resource tools are then called inside that conversation: an unknown resource type
 * is refused, and a theme attribute resolves to a color value.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MigrateToComposeActionTest {
  @Test
  fun `Migrate Project to Compose starts the migration agent's conversation, where the resource tools answer`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      // Includes `:app` in the Gradle settings so the sample app is a module.
      host.file("settings.gradle.kts", "include(\":app\")\n")
      val action = ActionManager.getInstance().getAction("Android.Designer.MigrateToComposeAction")!!
      // The event context carries only the project.
      val data = mapOf(CommonDataKeys.PROJECT.name to host.project)
      val e = AnActionEvent.createEvent(action, DataContext { data[it] }, "MainMenu").also(action::update)
      assertTrue(e.presentation.isEnabledAndVisible)
      action.actionPerformed(e)
      val service = ChatInteractionService.getInstance(host.project) as ChatInteractionServiceImpl
      waitFor("the conversation") { service.toolWindowConversationId.value != null }
      val conversation = ConversationManager.getInstance(host.project).getConversation(service.toolWindowConversationId.value!!)!!
      // Waits until the conversation ends with a model response, so the prompt and its sections
      // are in place.
      waitFor("the answer") { conversation.state.value.trajectory.steps.lastOrNull() is ModelResponseStep }
      // Unlike the notifier's query, this one names no file.
      assertEquals("Start planning my migration", (conversation.state.value.trajectory.steps.first() as UserQueryStep).query)
      // The system instructions section, read as one string for the substring checks.
      val instructions = conversation.agentConfiguration.promptSectionOperations.getValue(PromptSectionType.SYSTEM_INSTRUCTIONS).toString()
      assertTrue(instructions.contains("Functional Parity Adaptation (`stepId = \"FUNCTIONAL_PARITY\"`)"), instructions)
      // The Gradle module :app, with its manifest, is the app module the prompt describes.
      assertTrue(instructions.contains("## Module: ${host.project.name}.app\n### Themes\n- Theme.Sample\n### Activities\n- com.example.MainActivity (Launcher: true)"), instructions)

      val layout = host.file("app/src/main/res/layout/activity_main.xml").path
      // `COLOURS` is not a valid resource type, so the tool answers with a message listing the
      // rejected types instead of results. Passing `conversation` runs the tool within the
      // migration conversation.
      val located = host.call("locate_android_resources", mapOf("layoutXmlPath" to layout, "resourceTypes" to listOf("COLOURS")), conversation = conversation)
      assertTrue(located.response.message!!.startsWith("Invalid resourceTypes provided: [COLOURS]."), located.response.message)
      // Resolves the theme attribute `?attr/colorPrimary` with the layout as the context file.
      val resolved = host.call("resolve_resource", mapOf("references" to listOf("?attr/colorPrimary"), "contextFile" to layout), conversation = conversation)
      assertEquals(ToolExecutionStatus.OK, resolved.response.executionStatus, resolved.response.message)
      // The answer must include `#FF101040`, the `night_blue` color that the night theme assigns
      // to `colorPrimary`.
      assertTrue(resolved.response.message!!.contains("#FF101040"), resolved.response.message)
    }
}
