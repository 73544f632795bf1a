/*
 * Tests the rules behind agent telemetry fields. These cover how one request's tracker derives
 * time to first chunk, latency and API status from chunk times and failures, and how a finished
 * tool call becomes a span line in usage.log. They also cover how model ids and agent ids are
 * mapped for reporting.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiTelemetryEvent.AgentInfo
import com.android.studio.ml.GeminiTelemetryEvent.AgentInfo.AgentType
import com.android.studio.ml.GeminiTelemetryEvent.ResponseChunk
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.metrics.KnownModel
import com.android.studio.ml.metrics.ModelRegistry
import com.google.studiobot.agentsdk.conversations.AcpSessionState
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class AgentTelemetryRulesTest {
  @Test
  fun `a request's first chunk sets the time to first chunk, its last the latency, and its failure the API status`() {
    // The request started at 1000 ms, and every duration below is measured from it; before any
    // chunk both durations are null and the status is OK.
    val tracker = ActiveRequestTracker(1_000)
    assertNull(tracker.ttfcMs)
    assertNull(tracker.latencyMs)
    assertEquals(Status.OK, tracker.modelApiStatus)
    tracker.recordChunkReceived(ResponseChunk(1_300, textLengthChars = 5, hasSignature = false))
    tracker.recordChunkReceived(ResponseChunk(1_900, hasSignature = true))
    // Time to first chunk comes from the first chunk (1300 − 1000 = 300), and latency comes from
    // the latest chunk (1900 − 1000 = 900).
    assertEquals(300L to 900L, tracker.ttfcMs to tracker.latencyMs)
    assertEquals(2, tracker.responseChunks.size)
    // A failure that carries no status is reported as UNKNOWN.
    tracker.recordFailure(IllegalStateException())
    assertEquals(Status.UNKNOWN, tracker.modelApiStatus)
    // A later failure replaces the status, and a StatusRuntimeException supplies its own, so OK
    // comes back.
    tracker.recordFailure(StatusRuntimeException(Status.OK, "retried"))
    assertEquals(Status.OK, tracker.modelApiStatus)
  }

  @Test
  fun `a tool span starts its duration before the finish, and its active time leaves out the time it waited`() =
    ModelTestHost().use { test ->
      val dir = Files.createTempDirectory("log")
      // The span is written to usage.log under idea.log.path, so the property is set before the
      // event is emitted and cleared afterwards.
      System.setProperty("idea.log.path", dir.toString())
      try {
        val conversation = ConversationManager.getInstance(test.host.project).createConversation()
        val step = MutableToolCallStep("step", "call", "read_file", emptyMap()) {}
        conversation.emit(
          ConversationEvent.ToolCallFinished(conversation.id, step, conversationId = conversation.id, durationMs = 1_200, blockedDurationMs = 200, timestamp = Instant.fromEpochMilliseconds(10_000))
        )
      } finally {
        System.clearProperty("idea.log.path")
      }
      val span = Files.readAllLines(dir.resolve("usage.log")).single()
      // The start is the finish minus the duration (10000 − 1200 = 8800). The active time leaves
      // out the blocked part (1200 − 200 = 1000).
      assertTrue("toolName=read_file, toolCallId=step, startTimestampMs=8800, activeMs=1000, totalMs=1200" in span, span)
    }

  @Test
  fun `model ids pass as they are for first-party providers and as the best known match otherwise, and agents are told apart`() {
    // A missing id stays missing, and "default" is kept as it is, even for the Local provider.
    assertNull(AgentTelemetryUtils.filterModelId(null, "Local"))
    assertEquals("default", AgentTelemetryUtils.filterModelId("default", "Local"))
    // Ids from AICode pass unchanged, whereas Local ids are replaced by the name of their best
    // match in ModelRegistry.
    assertEquals("my-model", AgentTelemetryUtils.filterModelId("my-model", "AICode"))
    assertEquals("Anthropic/ClaudeSonnet45", AgentTelemetryUtils.filterModelId("claude-sonnet-4-5", "Local"))

    val session = AcpSessionState(agentVersion = "1.2", protocolVersion = 1)
    // The built-in agent is reported without versions. ACP agents carry the session's agent and
    // protocol versions, and an unrecognised agent keeps only the protocol version.
    assertEquals(AgentInfo(AgentType.BUILT_IN), AgentTelemetryUtils.createAgentInfo("android-studio-agent-v2", session))
    assertEquals(AgentInfo(AgentType.CLAUDE_CODE, "1.2", 1), AgentTelemetryUtils.createAgentInfo("claude-acp", session))
    assertEquals(AgentInfo(AgentType.OPENCODE, "1.2", 1), AgentTelemetryUtils.createAgentInfo("opencode", session))
    assertEquals(AgentInfo(AgentType.OTHER, null, 1), AgentTelemetryUtils.createAgentInfo("my-agent", session))
  }

  @Test
  fun `a model id matches the known model with the longest name it holds, else its vendor's unknown entry, else the unknown model`() {
    // "claude-opus-4-1" also contains Opus 4's name, and the longer Opus 4.1 name wins. Case and
    // separators don't stop "Claude Opus 4" from matching.
    assertEquals(KnownModel.Anthropic_ClaudeOpus41, ModelRegistry.bestMatchingModel("claude-opus-4-1"))
    assertEquals(KnownModel.Anthropic_ClaudeOpus4, ModelRegistry.bestMatchingModel("Claude Opus 4"))
    // An unknown model of a known vendor falls back to that vendor's Unknown entry, and an id with
    // nothing recognised gives Unknown_Unknown.
    assertEquals(KnownModel.Anthropic_Unknown, ModelRegistry.bestMatchingModel("anthropic/new-model"))
    assertEquals(KnownModel.Unknown_Unknown, ModelRegistry.bestMatchingModel("standin-model"))
  }
}
