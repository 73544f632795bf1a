/*
 * Drives a full agent chat against a local model provider and asserts on the lines the usage
 * tracker appends to usage.log. These cover each query's request, response and tool spans,
 * permission decisions, onboarding and model-picker events, the settings logged at each start, and
 * the Collect Logs zip. withChat points idea.log.path at a temporary folder, sets up the host and
 * provider, then runs the test body in a coroutine with a 60-second limit. UsageLog rereads the
 * whole file on each call, and afterQueries polls it until enough queries have finished.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiDiagnosticsProvider
import com.android.studio.ml.ModelTestHost
import com.android.tools.idea.diagnostics.report.CollectLogsAction
import com.google.studiobot.agentsdk.acp.AcpTestHost
import com.google.studiobot.controller.TrajectoryPanelControllerTest
import com.google.studiobot.ui.AgentSelectionCardUiState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import java.util.zip.ZipFile
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.UserInputAreaUiState
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The agent chat's usage events, as the usage tracker writes them to usage.log in the IDE's log folder. */
class UsageLogTest {
  /** The lines of usage.log. */
  private class UsageLog(val file: Path) {
    /**
     * usage.log only appears once something is logged, so a missing file reads as no lines.
     */
    fun lines(): List<String> = if (Files.exists(file)) Files.readAllLines(file) else emptyList()

    /** The lines once [count] queries have finished. */
    suspend fun afterQueries(count: Int): List<String> {
      // Polls every 20 ms with no limit of its own, so the 60-second timeout in withChat ends a
      // wait that never completes. Counts cover the whole file, so a second start that shares the
      // folder must wait for 2.
      while (lines().count { "userQueryFinished=UserQueryFinished" in it } < count) delay(20)
      return lines()
    }
  }

  /** A chat on [test] whose usage.log is in [logDir]; the stand-in model server's [models] are enabled (none: no model). */
  private fun withChat(
    test: ModelTestHost = ModelTestHost(listOf("alpha")),
    logDir: Path = Files.createTempDirectory("log"),
    models: Set<String> = setOf("alpha"),
    block: suspend TrajectoryPanelControllerTest.Chat.(UsageLog) -> Unit,
  ) {
    // The log path is set before the host and chat are built, so that the usage tracker writes
    // into logDir.
    System.setProperty("idea.log.path", logDir.toString())
    test.use {
      // With no models enabled, no provider is saved and the chat has no model.
      if (models.isNotEmpty()) {
        it.saveLocalProvider(models)
        // Waits until every enabled model is published before the chat is created.
        it.awaitModels(models.size)
      }
      val chat = TrajectoryPanelControllerTest.Chat(it)
      try {
        runBlocking { withTimeout(60_000) { chat.block(UsageLog(logDir.resolve("usage.log"))) } }
      } finally {
        // Cancelling the chat's scope stops its coroutines before use closes the host.
        chat.scope.cancel()
        System.clearProperty("idea.log.path")
      }
    }
  }

  /**
   * Each line lists every field, null ones included, so a field name alone doesn't identify an
   * event kind. A field therefore counts only when it is set, and only on agent telemetry lines.
   */
  private fun List<String>.agentEvents(field: String) = filter { " SML_AGENT_TELEMETRY_EVENT " in it && "$field=" in it && "$field=null" !in it }

  @Test
  fun `a query logs its start, the model request and response, and its end, all on one trajectory`() = withChat { log ->
    send("Hi")
    val lines = log.afterQueries(1)
    val started = lines.agentEvents("userQueryStarted").single()
    lines.agentEvents("requestEvent").single()
    val response = lines.agentEvents("responseEvent").single()
    assertTrue("finishReason=STOP" in response && "modelApiStatus=OK" in response, response)
    lines.agentEvents("userQueryFinished").single()
    // Takes each envelope's trajectoryId up to the next comma or closing parenthesis, and all of
    // them must be the one selected conversation.
    val trajectories = lines.agentEvents("envelope").map { Regex("trajectoryId=([^,)]+)").find(it)!!.groupValues[1] }.toSet()
    assertEquals(setOf(timeline().timelineState.selectedConversationId), trajectories)
    assertTrue("agentType=BUILT_IN" in started, started)
  }

  @Test
  fun `tool calls log their spans, with how a call with bad arguments failed, a search's result size, and the user's approval`() = withChat { log ->
    Files.writeString(Path.of(project.basePath!!, "README.md"), "Read me")
    // Each query yields one tool span, in query order: a valid read, a read with no arguments, a
    // search and a write, as destructured below.
    send("call read_file {\"absolutePath\": \"README.md\"}")
    send("call read_file {}")
    send("call grep {\"pattern\": \"Read\"}")
    // The first three queries need no approval. Waiting here keeps their spans ahead of the write,
    // which stops on a permission request.
    log.afterQueries(3)
    send("call write_file {\"absolutePath\": \"Notes.txt\", \"content\": \"hello\"}")
    // Blocks until the input area asks for permission, then approves with that request's key.
    val asked = timeline { it.userInputAreaUiState is UserInputAreaUiState.PermissionRequest }.userInputAreaUiState as UserInputAreaUiState.PermissionRequest
    act(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.Approve(asked.permissionsApprovalUiState.requestKey!!)))
    val lines = log.afterQueries(4)
    val (read, badRead, grep, write) = lines.agentEvents("toolExecutionSpan")
    assertTrue("toolName=read_file" in read && "executionStatus=SUCCESS" in read && "responseStatus=OK" in read, read)
    assertTrue("executionStatus=INTERNAL_ERROR" in badRead && "responseStatus=ERR_INVALID_ARGUMENTS" in badRead, badRead)
    assertTrue("toolSpecificMetadata=SearchResponseData(" in grep, grep)
    assertTrue("toolName=write_file" in write, write)
    val permission = lines.single { "PermissionApprovalEvent(" in it && "decisionSource=USER_MANUAL" in it }
    assertTrue("decisionOutcome=APPROVED" in permission && "permissionType=FILE" in permission, permission)
  }

  @Test
  fun `with the agent telemetry flag off, queries log nothing`() {
    // The flag is set before withChat, so it is off while the chat is built, and it is cleared
    // even if the test fails.
    System.setProperty("STUDIOBOT_AGENT_V2_TELEMETRY_ENABLED", "false")
    try {
      withChat { log ->
        send("Hi")
        // With telemetry off there is no userQueryFinished line to wait for. The wait is on the
        // timeline instead: not generating and holding a model response.
        timeline { !it.timelineState.isGenerating && it.timelineState.items.any { i -> i is TimelineItemUiState.ModelResponse } }
        assertTrue(log.lines().none { " SML_AGENT_TELEMETRY_EVENT " in it }, log.lines().joinToString("\n"))
      }
    } finally {
      System.clearProperty("STUDIOBOT_AGENT_V2_TELEMETRY_ENABLED")
    }
  }

  @Test
  fun `the agent setup card logs its steps, and a model pick logs the picked model`() {
    val acp = AcpTestHost()
    // With no models the panel opens on agent selection, where the setup card is driven.
    withChat(acp.test, models = emptySet()) { log ->
      state { it is TrajectoryUiState.AgentSelection }
      act(TrajectoryEvent.SelectAgentForSetup("claude-acp"))
      act(TrajectoryEvent.InstallAgent("claude-acp"))
      // Waits until the install has failed; cancelling then closes the setup.
      state { (it as? TrajectoryUiState.AgentSelection)?.cardState is AgentSelectionCardUiState.InstallFailed }
      act(TrajectoryEvent.CancelAgentSetup)
      val setup = log.lines().filter { " SML_ONBOARDING_EVENT " in it }
      assertEquals(
        listOf("Started(entryPoint=BACKGROUND", "Impression(page=AGENT_TERMS", "Action(page=AGENT_TERMS, actionType=COMPLETED", "Action(page=AGENT_SELECTION, actionType=CANCELLED"),
        setup.map { it.substringAfter("event=").substringBefore(", agentInfo") },
      )
      assertTrue(setup.all { "agentType=CLAUDE_CODE" in it }, setup.joinToString("\n"))

      // Enabling two models adds them to the picker. Picking the last one, a model ModelRegistry
      // doesn't know, logs Unknown_Unknown.
      test.saveLocalProvider(setOf("alpha", "beta"))
      val models = timeline { it.modelPickerState.models.size == 2 }.modelPickerState.models
      act(TrajectoryEvent.ModelPicker(ModelPickerEvent.SelectModel(models.last().id)))
      val pick = log.lines().single { "modelPickerEvent=ModelPickerEvent" in it }
      assertTrue("selectedModel=Unknown_Unknown" in pick && "MODEL_PROFILE_TYPE_DIRECT" in pick, pick)
    }
    Files.deleteIfExists(acp.configFile)
  }

  @Test
  fun `after a restart a restored conversation still reports, and each start logs the settings once`() {
    val config = Files.createTempDirectory("config")
    val project = Files.createTempDirectory("project")
    val logDir = Files.createTempDirectory("log")
    var conversation = ""
    for (start in 1..2) {
      withChat(ModelTestHost(listOf("alpha"), config, project), logDir) { log ->
        test.host.runStartupActivities()
        // On the second start, the restored conversation must be selected and shown before the
        // query is sent to it.
        if (start == 2) timeline { it.timelineState.selectedConversationId == conversation && it.timelineState.items.isNotEmpty() }
        send("Query $start")
        val lines = log.afterQueries(start)
        conversation = timeline().timelineState.selectedConversationId!!
        // By the second start, the same conversation has two userQueryStarted lines, one from each
        // start.
        assertEquals(start, lines.agentEvents("userQueryStarted").count { "trajectoryId=$conversation" in it })
        // Each start logs one configuration event, so the count grows to match start, and every
        // one carries contextSharingMode.
        while (log.lines().count { " SML_CONFIGURATION_EVENT " in it } < start) delay(20)
        assertEquals(start, log.lines().count { " SML_CONFIGURATION_EVENT " in it && "contextSharingMode=" in it })
      }
    }
  }

  @Test
  fun `Help, Collect Logs zips the plug-in's log files that are present`() {
    val logDir = Files.createTempDirectory("log")
    Files.writeString(logDir.resolve("acp.log"), "agent output")
    withChat(logDir = logDir) {
      val notified = mutableListOf<String>()
      project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications { notified += it.content })
      val action = CollectLogsAction()
      // The action gets only the project from its data context, and it writes the zip into the log
      // folder.
      action.actionPerformed(AnActionEvent.createEvent(action, { key -> if (key == CommonDataKeys.PROJECT.name) project else null }, "MainMenu"))
      val zip = Files.list(logDir).filter { it.fileName.toString().endsWith(".zip") }.findFirst().get()
      // The notification names the zip and counts one file, because acp.log is the only plug-in
      // log present.
      assertEquals(listOf("1 files in $zip"), notified)
      // Files are stored in the zip under the diagnostics provider's name.
      val entry = "${GeminiDiagnosticsProvider().getName()}/acp.log"
      ZipFile(zip.toFile()).use { file ->
        assertEquals(listOf(entry), file.entries().toList().map { it.name })
        assertEquals("agent output", file.getInputStream(file.getEntry(entry)).readAllBytes().decodeToString())
      }
    }
  }
}
