/*
 * Checks that a conversation created from an ACP agent's descriptor sends each query to the agent
 * and records each query and its reply as alternating trajectory steps. After two queries run
 * under one timeout, the conversation must be idle, and its session state must hold the version
 * and current model that the agent reported.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.acp.AcpTestHost
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AcpConversationTest {
  @Test
  fun `a conversation with an ACP agent sends each query to the agent's session and shows its answer`() =
    AcpTestHost().use { acp ->
      val conversation = ConversationManager.getInstance(acp.project).createConversation(agentDescriptor = acp.descriptor)
      // This is checked before any query is sent, so the ACP flag comes from creating the
      // conversation with the descriptor.
      assertTrue(conversation.state.value.isAcp)
      runBlocking {
        withTimeout(60_000) {
          // Both queries share the 60-second budget. The second query starts only after the first
          // call returns, which is why the steps strictly alternate.
          conversation.submitUserQuery("Hello agent", emptyList(), emptyList())
          conversation.submitUserQuery("And again", emptyList(), emptyList())
        }
      }
      val steps = conversation.state.value.trajectory.steps
      // Each step must be a user query or a model response. Any other kind, such as a tool call
      // step, fails the test through the cast.
      assertEquals(listOf("Hello agent", "Echo: Hello agent", "And again", "Echo: And again"), steps.map { (it as? UserQueryStep)?.query ?: (it as ModelResponseStep).text })
      assertEquals(ConversationStatus.IDLE, conversation.metadata.value.status)
      // If no session state was recorded, the !! fails the test.
      val session = conversation.state.value.acpSessionState!!
      assertEquals("1.0", session.agentVersion)
      assertEquals("standin-model", session.modelOption?.currentValue)
    }
}
