/*
 * Turns Journey actions or journey file paths into a natural-language query for the chat agent and
 * submits it from a coroutine in the caller's scope. For file runs, it then reports start and
 * finish events on JOURNEY_EXECUTION_TOPIC. executeActions and executeFiles each look up the
 * selected device names, create a fresh temp results directory, build the query, and hand off to
 * runWithSkill. runWithSkill submits the query on mainDispatcher, then either shows an error
 * notification or tracks the conversation until a listener completes a deferred. Each constructor
 * provider can be swapped to replace the platform lookups.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.journeys.JOURNEY_EXECUTION_TOPIC
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.android.tools.idea.run.deployment.DeviceAndSnapshotComboBoxTargetProvider
import com.android.tools.idea.run.editor.DeployTarget
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.FailureReason
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Executes Journey actions and journey file runs through the skill-backed tool-window agent.
 */
@Suppress("UnstableApiUsage")
class JourneyAgentExecutorImpl(
  private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
  private val chatInteractionServiceProvider: (Project) -> ChatInteractionService = { project ->
    ChatInteractionService.getInstance(project)
  },
  private val conversationManagerProvider: (Project) -> ConversationManager = { project ->
    ConversationManager.getInstance(project)
  },
  private val deployTargetProvider: (Project) -> DeployTarget? = { project ->
    runCatching { DeviceAndSnapshotComboBoxTargetProvider.getInstance().getDeployTarget(project) }
      .getOrNull()
  },
  private val tempDirectoryProvider: (String) -> Path = { prefix -> Files.createTempDirectory(prefix) },
  private val isDeployToolAvailable: (Project) -> Boolean = { project ->
    runCatching {
      // Any exception during the lookup counts as "not available". The answer only sets the
      // useDeployTool flag in the file query.
      getToolSet(ToolsProvider.EP_NAME.extensionList, project, ToolSetId.DEPLOY) != null
    }.getOrDefault(false)
  },
) : JourneyAgentExecutor {
  override fun executeActions(project: Project, scope: CoroutineScope, actions: List<String>) {
    // An empty list returns before any temp directory is created or any coroutine is launched.
    if (actions.isEmpty()) return
    val deviceNames = getSelectedDeviceNames(project)
    // No journey files are passed here, so a successful ad-hoc run is never tracked on the
    // execution topic.
    runWithSkill(project, scope, query = buildSkillActionsQuery(actions, deviceNames, createResultsRoot()))
  }

  override fun executeFile(project: Project, scope: CoroutineScope, journeyFile: VirtualFile) {
    executeFiles(project, scope, listOf(journeyFile))
  }

  override fun executeFiles(project: Project, scope: CoroutineScope, journeyFiles: List<VirtualFile>) {
    // An empty list returns before the deploy tool check, the device lookup or temp directory
    // creation.
    if (journeyFiles.isEmpty()) return
    val deviceNames = getSelectedDeviceNames(project)
    val useDeployTool = isDeployToolAvailable(project)
    val query =
      buildSkillFilesQuery(
        journeyFiles.map { it.path },
        createResultsRoot(),
        deviceNames,
        useDeployTool = useDeployTool,
      )
    // Passing the files is what lets a successful submission publish start and finish events for
    // them.
    runWithSkill(project, scope, journeyFiles, query)
  }

  // A null deploy target or any exception gives an empty list. Names are trimmed and blank ones
  // dropped, so the devices " Pixel " and "  " give ["Pixel"].
  internal fun getSelectedDeviceNames(project: Project): List<String> {
    return runCatching {
        deployTargetProvider(project)?.getAndroidDevices(project)?.mapNotNull { device ->
          device.name.trim().ifBlank { null }
        } ?: emptyList()
      }
      .getOrDefault(emptyList())
  }

  private fun runWithSkill(
    project: Project,
    coroutineScope: CoroutineScope,
    journeyFiles: List<VirtualFile> = emptyList(),
    query: String,
  ) {
    // Fire-and-forget: the caller returns at once, and the coroutine's lifetime is bound to the
    // given scope.
    coroutineScope.launch {
      val chatInteractionService = chatInteractionServiceProvider(project)
      // Only the submission switches to mainDispatcher. Result handling and tracking continue on
      // the scope's own dispatcher.
      val result = withContext(mainDispatcher) { runWithSkillResult(chatInteractionService, query) }

      handleToolWindowResult(project, result, journeyFiles)
    }
  }

  // Every call creates a new directory, so repeated runs never share a results root.
  internal fun createResultsRoot(): Path = tempDirectoryProvider("android-journeys-")

  private fun buildSkillActionsQuery(
    actions: List<String>,
    deviceNames: List<String>,
    resultsRoot: Path,
  ): String {
    // True only for two or more names. Zero or one device uses the single-device wording
    // throughout.
    val isMultiDevice = deviceNames.size > 1
    return buildString {
      append("Execute the following Journey actions on the currently running app on ")
      append(getSelectedDeviceTargetDescription(deviceNames))
      appendLine(":")
      actions.forEach { action -> appendLine("- $action") }
      appendLine()
      appendResultsFolder(resultsRoot, "ad-hoc")
      appendLine()
      appendLine("**Guidelines:**")
      appendLine("1. Test on the current screen state. Do not redeploy, restart, or background the app.")
      append("2. Perform these actions as an ad-hoc journey with the `android-journeys` skill")
      // With several devices, the agent is told to run per device, sequentially on each device and
      // possibly in parallel across devices, followed by the text from subAgentInstructions.
      if (isMultiDevice) {
        append(", on each target device. ")
        append("Run tests on the same device sequentially (runs on different devices can run in parallel). ")
        appendLine(subAgentInstructions("the actions"))
      } else {
        appendLine(".")
      }
      // The report wording follows the device count: "each report" for several devices, "the
      // report" otherwise.
      appendLine(
        "3. Provide a summary table of the actions, their pass/fail status, and any diagnostic observations. In your final summary, include ${if (isMultiDevice) "each report" else "the report"} as a `file://` link."
      )
    }
  }

  private suspend fun handleToolWindowResult(
    project: Project,
    result: ChatInToolWindowResult,
    journeyFiles: List<VirtualFile>,
  ) {
    when (result) {
      is ChatInToolWindowResult.RequestNotSubmitted -> {
        // Only NO_MODELS_AVAILABLE produces user feedback. Any other reason ends the run with
        // nothing shown.
        when (result.reason) {
          FailureReason.NO_MODELS_AVAILABLE -> {
            showErrorNotification(
              project,
              StudioGeminiBundle.message("journeys.agent.no.model.error.title"),
              StudioGeminiBundle.message("journeys.agent.no.model.error.description"),
            )
          }
        }
      }
      is ChatInToolWindowResult.Success -> {
        trackJourneyExecution(project, result.conversationId, journeyFiles)
      }
    }
  }

  private suspend fun trackJourneyExecution(
    project: Project,
    conversationId: String,
    journeyFiles: List<VirtualFile>,
  ) {
    // Ad-hoc action runs arrive here with no files, so nothing is published or listened for.
    if (journeyFiles.isEmpty()) return
    if (project.isDisposed) return

    // journeyStarted fires once per file before the listener is registered.
    project.messageBus
      .syncPublisher(JOURNEY_EXECUTION_TOPIC)
      .apply { journeyFiles.forEach { journeyStarted(it) } }

    val conversationManager = conversationManagerProvider(project)
    // The deferred is handed only to the listener, so the await below ends when the listener
    // completes it or when the coroutine is cancelled.
    val queryFinishedDeferred = CompletableDeferred<Unit>()
    val trackJourneyExecutionListener =
      TrackJourneyExecutionListener(conversationId, project, journeyFiles, queryFinishedDeferred)
    conversationManager.addGlobalConversationListener(trackJourneyExecutionListener)
    try {
      queryFinishedDeferred.await()
    } finally {
      conversationManager.removeGlobalConversationListener(trackJourneyExecutionListener)
      // The listener is always removed first. If the wait ended without completion, such as on
      // cancellation, each file gets journeyFinished with a null result so subscribers are not
      // left with started-only journeys. This is skipped once the project is disposed.
      if (!project.isDisposed && !queryFinishedDeferred.isCompleted) {
        project.messageBus
          .syncPublisher(JOURNEY_EXECUTION_TOPIC)
          .apply { journeyFiles.forEach { journeyFinished(it, null) } }
      }
    }
  }

  private fun showErrorNotification(project: Project, title: String, description: String) {
    // If the "Gemini" notification group is not found, the safe calls make this a silent no-op.
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Gemini")
      ?.createNotification(title, description, NotificationType.ERROR)
      ?.notify(project)
  }
}
