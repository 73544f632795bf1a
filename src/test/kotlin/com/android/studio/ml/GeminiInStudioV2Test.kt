/*
 * Checks the V2 Gemini plugin API end to end. A local provider saved through ModelTestHost must
 * finish registering its enabled model before generate is called, and the answer then comes from
 * the StandinModelServer's echo. Slot defaulting is checked by handing GeminiInStudioV2 its own
 * availability and model-lookup lambdas. With no model configured, both availability checks report
 * false.
 */
package com.android.studio.ml

import com.android.studio.ml.api.StudioBotImpl
import com.android.studio.ml.bot.agents.AiAvailability
import com.android.tools.idea.gemini.GeminiPluginApiV2
import com.android.tools.idea.gemini.LlmPrompt
import com.android.tools.idea.gemini.LlmPrompt.Message
import com.android.tools.idea.gemini.LlmPrompt.Role
import com.android.tools.idea.studiobot.StudioBot
import com.google.studiobot.agentsdk.models.ModelSlot
import com.intellij.openapi.components.service
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class GeminiInStudioV2Test {
  @Test
  fun `generate sends the prompt to an enabled local model and returns its answer`() {
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("alpha"))
      // Models register asynchronously after the settings notification, so generate is only called
      // once exactly one model is offered.
      test.awaitModels(1)
      val prompt = LlmPrompt(listOf(Message(Role.SYSTEM, "Be brief."), Message(Role.USER, "Hi"), Message(Role.USER, "Fix this")))
      val answer = runBlocking { GeminiPluginApiV2.getInstance().generate(test.host.project, prompt) }
      // The system message is not echoed, and the two user messages are joined with a newline:
      // "Hi" + "\n" + "Fix this".
      assertEquals("Echo: Hi\nFix this", answer)
      // A prompt holding only a system message has no user text and yields null rather than an
      // answer.
      assertNull(runBlocking { GeminiPluginApiV2.getInstance().generate(test.host.project, LlmPrompt(listOf(Message(Role.SYSTEM, "Only rules")))) })
    }
  }

  @Test
  fun `a prompt without a slot asks for the Fast slot`() {
    ModelTestHost().use { test ->
      var asked: ModelSlot? = null
      // The lookup lambda records the slot it is asked for and returns null, so the call below has
      // no model and its result is expected to be null; only the captured slot matters here.
      val api = GeminiInStudioV2({ AiAvailability.Available }, { _, slot -> asked = slot; null })
      assertNull(runBlocking { api.generate(test.host.project, LlmPrompt(listOf(Message(Role.USER, "Hi"))), null) })
      assertEquals(ModelSlot.Fast, asked)
    }
  }

  @Test
  fun `AI is not available while no model is configured`() {
    ModelTestHost().use {
      assertFalse(service<StudioBot>().isAvailable())
      assertFalse(GeminiPluginApiV2.getInstance().isAvailable())
    }
  }
}
