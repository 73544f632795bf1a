/*
 * Tests that queries sent through the plug-in API or the chat interaction service reach the
 * conversation the tool window shows. The first two tests enable a local provider for "alpha",
 * wait for one model, submit, and then poll the conversation until its answers are in. The test
 * model echoes each query as "Echo: <query>", with one "File: <path>" line for each attached file.
 * The third test enables no provider and checks that nothing is submitted.
 */
package com.google.studiobot.ui.api

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.waitFor
import com.android.tools.idea.gemini.GeminiPluginApiV2
import com.android.tools.idea.gemini.LlmChatInToolWindowResult
import com.android.tools.idea.gemini.LlmConversationTarget
import com.android.tools.idea.gemini.LlmFailureReason
import com.google.studiobot.agentsdk.acp.AcpTestHost
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.host.trajectory.TRAJECTORY_TOOL_WINDOW_ID
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ChatInteractionServiceTest {
  /** The model's answers once [queries] queries of the conversation have run. */
  private suspend fun Conversation.awaitAnswers(queries: Int): List<String?> {
    // Both checks are needed: the status alone could be seen before the query starts running, and
    // the count alone could be seen while the answer is still coming in. There is no timeout here,
    // so callers wrap this in withTimeout.
    while (metadata.value.userQueryCount < queries || metadata.value.status == ConversationStatus.RUNNING) delay(20)
    // Only model response steps are kept, in trajectory order, so there is one answer for each
    // finished query.
    return state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().map { it.text }
  }

  @Test
  fun `queries are submitted to a new conversation and then to the same one`() {
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("alpha"))
      test.awaitModels(1)
      val project = test.host.project
      val api = GeminiPluginApiV2.getInstance()
      runBlocking {
        withTimeout(30_000) {
          val file = Paths.get("/src/Main.kt")
          // The file goes in the fourth argument, so the answer gets a "File: /src/Main.kt" line.
          val first = api.submitQueryInToolWindow(project, "Explain", emptyList(), listOf(file), LlmConversationTarget.NewConversation)
          val id = assertIs<LlmChatInToolWindowResult.Success>(first).conversationId
          val conversation = ConversationManager.getInstance(project).getConversation(id)!!
          assertEquals(listOf("Echo: Explain\nFile: $file"), conversation.awaitAnswers(1))
          // The cast to the implementation is only to read its toolWindowConversationId, which
          // must now name the new conversation.
          assertEquals(id, (ChatInteractionService.getInstance(project) as ChatInteractionServiceImpl).toolWindowConversationId.value)
          // The startup activity, subscribing once the id is set, still opens Agent Chat.
          test.host.runStartupActivities()
          waitFor("Agent Chat shown") { ToolWindowManager.getInstance(project).getToolWindow(TRAJECTORY_TOOL_WINDOW_ID)!!.isVisible }

          // Existing(id) sends the query to the same conversation, so the answers build up. This
          // query has no files, so its answer is just "Echo: More".
          val second = api.submitQueryWithPayloadsInToolWindow(project, "More", emptyList(), emptyList(), LlmConversationTarget.Existing(id))
          assertEquals(LlmChatInToolWindowResult.Success(id), second)
          assertEquals(listOf("Echo: Explain\nFile: $file", "Echo: More"), conversation.awaitAnswers(2))
        }
      }
    }
  }

  @Test
  fun `a new conversation runs on the agent the user picked last, the one the tool window shows`() =
    AcpTestHost().use { acp ->
      acp.test.saveLocalProvider(enabled = setOf("alpha"))
      acp.test.awaitModels(1)
      val manager = ConversationManager.getInstance(acp.project)
      val service = ChatInteractionService.getInstance(acp.project)
      // Opening a conversation made on acp.descriptor marks that agent as the one shown. The new
      // conversation below must use it too, as the check on its descriptor id shows.
      service.openConversationInToolWindow(manager.createConversation(agentDescriptor = acp.descriptor).id)
      runBlocking {
        withTimeout(60_000) {
          val result = service.submitQueryInToolWindow("Hi", target = ConversationTarget.NewConversation())
          val conversation = manager.getConversation(assertIs<ChatInToolWindowResult.Success>(result).conversationId)!!
          assertEquals(acp.descriptor.id, conversation.metadata.value.agentDescriptor.id)
          assertEquals(listOf("Echo: Hi"), conversation.awaitAnswers(1))
        }
      }
    }

  @Test
  fun `nothing is submitted while no model is available`() {
    ModelTestHost().use { test ->
      val result = runBlocking {
        // No provider was saved in this test, so no model is enabled and the call returns at once
        // without creating a conversation.
        GeminiPluginApiV2.getInstance().submitQueryInToolWindow(test.host.project, "Hi", emptyList(), emptyList(), LlmConversationTarget.NewConversation)
      }
      assertEquals(LlmChatInToolWindowResult.RequestNotSubmitted(LlmFailureReason.NO_MODELS_AVAILABLE), result)
    }
  }
}
