/*
 * Tests the aicode backend through a ModelTestHost, with a StandinAiBackendServer serving account
 * tiers. A signed-in user gets the backend's models and can chat, tool calls included. A small
 * quota makes banners go from a warning to an error before queries fail. With no user, no model is
 * offered. withBackend sets and clears the system properties around the host, and chat runs a
 * TrajectoryPanelControllerTest.Chat under a time limit and always cancels its scope.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.ModelTestHost
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.controller.Banner
import com.google.studiobot.controller.TrajectoryPanelControllerTest
import com.google.studiobot.ui.BannerType
import com.google.studiobot.ui.TimelineItemUiState
import com.intellij.idea.StandinAiBackendServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class AiCodeBackendTest {
  /** A host whose stand-in backend serves [models], with [user] signed in (or nobody). */
  private fun withBackend(user: String?, models: List<String> = listOf("alpha", "beta"), block: (ModelTestHost) -> Unit) {
    // Both properties are set before ModelTestHost starts, and user null leaves standin.user
    // unset.
    if (user != null) System.setProperty("standin.user", user)
    // The account's tier comes from the code assist server, as the host starts it.
    val tiers = StandinAiBackendServer()
    System.setProperty("sml.aiBackend.url", tiers.url)
    try {
      // The host closes at the end of use, before the tier server is closed in finally.
      ModelTestHost(models).use(block)
    } finally {
      // Clearing a property that was never set does nothing, so the user-null path is covered too.
      System.clearProperty("standin.user")
      System.clearProperty("sml.aiBackend.url")
      tiers.close()
    }
  }

  private fun ModelTestHost.chat(block: suspend TrajectoryPanelControllerTest.Chat.() -> Unit) {
    val chat = TrajectoryPanelControllerTest.Chat(this)
    try {
      // Sixty seconds bound the whole conversation; cancelling the scope in finally stops the
      // chat's coroutines even after a timeout or failure.
      runBlocking { withTimeout(60_000) { chat.block() } }
    } finally {
      chat.scope.cancel()
    }
  }

  @Test
  fun `a signed-in user chats with the backend's models, tools included`() = withBackend("me@example.com") { test ->
    test.awaitModels(2)
    assertEquals(listOf("alpha", "beta"), ModelApiProvider.getModels().map { it.config.modelDisplayName })
    // The file is written in the project's base folder so that read_file on "Main.kt" finds it.
    Files.writeString(Path.of(test.host.project.basePath!!).resolve("Main.kt"), "fun main() = Unit")
    test.chat {
      send("hi")
      assertEquals("Echo: hi", (answered(1).timelineState.items.last() as TimelineItemUiState.ModelResponse).markdown)
      send("call read_file {\"absolutePath\": \"Main.kt\"}")
      // The second answer should hold exactly one tool card, finished, followed by a model
      // response that starts with the tool's result.
      val items = answered(2).timelineState.items
      val card = items.filterIsInstance<TimelineItemUiState.ToolCall>().single()
      assertEquals("read_file" to StepStatus.DONE, card.toolName to card.status)
      assertTrue((items.last() as TimelineItemUiState.ModelResponse).markdown.startsWith("read_file returned: "))
    }
  }

  @Test
  fun `near the end of the quota a dismissable warning shows, then an error banner and the query's error`() {
    // Set before withBackend starts the host and cleared in finally; a quota of 4 lets the warning
    // and error thresholds be reached within a few queries.
    System.setProperty("standin.quota", "4")
    try {
      withBackend("me@example.com", listOf("alpha")) { test ->
        test.awaitModels(1)
        test.chat {
          // Queries until the banner of [type] shows; the chat's title request counts against the quota too.
          var sent = 0
          // Sends numbered queries and, after each answer, waits up to 3 s for a banner of the
          // wanted type, sending another query if none appears. sent is shared, so answered(sent)
          // always points at the latest query. single() fails if other banners show at the same
          // time.
          suspend fun queryUntil(type: BannerType): Banner {
            while (true) {
              send("q${++sent}")
              answered(sent)
              // withTimeoutOrNull gives null on timeout, which keeps the loop going; only the
              // chat's 60-second limit ends it.
              withTimeoutOrNull(3_000) { timeline { s -> s.banners.any { it.type == type } } }?.let { return it.banners.single() }
            }
          }
          val warning = queryUntil(BannerType.Warning)
          assertTrue(warning.dismissable)
          // With a quota of 4, 75% is 3 requests, counting the chat's title request.
          assertTrue(warning.message.endsWith("75% used. You are close to the end of your quota."), warning.message)
          warning.onDismiss()
          // Dismissing should remove the warning, and the next wait confirms the banner list is
          // empty before continuing.
          timeline { it.banners.isEmpty() }
          val error = queryUntil(BannerType.Error)
          assertTrue(error.message.endsWith("You have used all of your quota. It resets tomorrow."), error.message)
          send("one more")
          // Waits until generation has stopped and an error item is present; its text should match
          // the error banner's.
          val failed = timeline { s -> !s.timelineState.isGenerating && s.timelineState.items.any { it is TimelineItemUiState.Error } }
          val message = failed.timelineState.items.filterIsInstance<TimelineItemUiState.Error>().single().message
          assertEquals("You have used all of your quota. It resets tomorrow.", message)
        }
      }
    } finally {
      System.clearProperty("standin.quota")
    }
  }

  @Test
  fun `without a signed-in user the backend offers no model`() = withBackend(user = null) {
    // Half a second gives the host's providers time to start before the list is checked.
    Thread.sleep(500)
    assertTrue(ModelApiProvider.getModels().isEmpty())
  }
}
