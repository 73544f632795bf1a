/*
 * Builds the Markdown query that has the chat agent run journey files on devices, and sends it to
 * a new conversation in the tool window. A listener then waits for that conversation's own query
 * to end. At that point it tells the journey topic each file finished, with the query's error, and
 * completes a deferred the caller can await. For files ["a.journey"] on devices ["d1", "d2"], the
 * query starts with "Run the following journey files on the devices `d1`, `d2`:" followed by "-
 * `a.journey`".
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.journeys.JOURNEY_EXECUTION_TOPIC
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred

/** Sends [query] to a new conversation in the tool window. */
internal suspend fun runWithSkillResult(chatInteractionService: ChatInteractionService, query: String): ChatInToolWindowResult =
  chatInteractionService.submitQueryInToolWindow(query, target = ConversationTarget.NewConversation())

/** The devices the run goes to, as the query names them. */
internal fun getSelectedDeviceTargetDescription(deviceNames: List<String>): String =
  when (deviceNames.size) {
    // With no names, the query speaks of one connected device and leaves the choice to the agent.
    0 -> "the connected device"
    // For example, ["emulator-5554"] gives "the device `emulator-5554`".
    1 -> "the device `${deviceNames.single()}`"
    else -> "the devices ${deviceNames.joinToString(", ") { "`$it`" }}"
  }

/** How the agent splits a multi-device run of [subject] among sub-agents. */
internal fun subAgentInstructions(subject: String): String =
  "Start one sub-agent per device, each running $subject on its device and writing its own report."

/** The folder where the run writes its report, under [resultsRoot], for [runName]. */
internal fun StringBuilder.appendResultsFolder(resultsRoot: Path, runName: String) {
  // For example, root /r and run name "journeys" give /r/journeys.
  appendLine("Write the report and screenshots of this run to the folder `${resultsRoot.resolve(runName)}`.")
}

/** The query that runs journey files [paths] with the `android-journeys` skill. */
internal fun buildSkillFilesQuery(paths: List<String>, resultsRoot: Path, deviceNames: List<String>, useDeployTool: Boolean): String {
  // Two or more devices make the run multi-device, which adds sub-agent wording and asks for each
  // report.
  val isMultiDevice = deviceNames.size > 1
  return buildString {
    // The opening line names the targets and ends with a colon, followed by the file list.
    append("Run the following journey files on ")
    append(getSelectedDeviceTargetDescription(deviceNames))
    appendLine(":")
    // Each path goes on its own list line, in backticks.
    paths.forEach { appendLine("- `$it`") }
    appendLine()
    // Every journey run writes to the same "journeys" folder under the results root.
    appendResultsFolder(resultsRoot, "journeys")
    appendLine()
    appendLine("**Guidelines:**")
    // The first guideline either deploys a fresh build or uses the app already on the device.
    appendLine(
      if (useDeployTool) "1. Deploy the app with the deploy tool first, then run each journey from a fresh start of the app."
      else "1. Run each journey on the app as it is installed on the device."
    )
    // The second guideline ends with a period for one device. For several devices it names each
    // target device and appends the sub-agent instructions.
    append("2. Perform each journey's actions in order with the `android-journeys` skill")
    if (isMultiDevice) appendLine(", on each target device. ${subAgentInstructions("the journeys")}") else appendLine(".")
    // The third guideline asks for one report link, or one link per device.
    appendLine(
      "3. Provide a summary table of the journeys, their pass/fail status, and any diagnostic observations. In your final summary, include ${if (isMultiDevice) "each report" else "the report"} as a `file://` link."
    )
  }
}

/**
 * Waits for the query of conversation [conversationId] to end; then tells [JOURNEY_EXECUTION_TOPIC]
 * that each of [journeyFiles] finished, with the query's error, and completes [finished].
 */
internal class TrackJourneyExecutionListener(
  private val conversationId: String,
  private val project: Project,
  private val journeyFiles: List<VirtualFile>,
  private val finished: CompletableDeferred<Unit>,
) : ConversationListener {
  /**
   * Acts only on the first end of this conversation's own trajectory. Any other event, or a later
   * one, returns with nothing sent.
   */
  override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
    // Sub-agents' queries end inside the conversation's own; only the conversation's trajectory ends the run.
    if (event.conversationId != conversationId || event.trajectoryId != conversationId || finished.isCompleted) return
    // A disposed project gets no message, but finished is still completed below, so a waiter is
    // released either way.
    if (!project.isDisposed) project.messageBus.syncPublisher(JOURNEY_EXECUTION_TOPIC).apply { journeyFiles.forEach { journeyFinished(it, event.error) } }
    // Once completed, the check above makes any later event return at once.
    finished.complete(Unit)
  }
}
