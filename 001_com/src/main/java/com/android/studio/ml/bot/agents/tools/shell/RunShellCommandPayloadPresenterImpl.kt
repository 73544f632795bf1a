/*
 * Turns each ToolCallStep from the step flow into a CustomToolUiState.RunShellCommand and decides
 * which TerminalState that state carries. uiState maps the flow with mapLatest on a private
 * Default-dispatcher scope and is collected eagerly from construction, starting at null.
 * resolveTerminalState, getTerminalState and onHidden share the fallback terminal and the disposed
 * flag under one lock. A terminal supplied by the session wins and causes any local fallback to be
 * disposed. Otherwise a 150x24 local terminal is created once and registered under the project.
 * onHidden cancels the scope and disposes the fallback, after which no terminal is returned.
 */
package com.android.studio.ml.bot.agents.tools.shell

import com.android.studio.ml.bot.ui.compose.terminal.TerminalState
import com.google.aiplugin.agents.tools.shell.RunShellCommandPayload
import com.google.aiplugin.agents.tools.shell.Status
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * Presenter implementation for [RunShellCommandPayload].
 * Exposes the DTO-facing UI state for the command and owns local terminal state.
 */
class RunShellCommandPayloadPresenterImpl(
  private val project: Project,
  stepFlow: StateFlow<ToolCallStep>,
) : RunShellCommandToolPayloadPresenter {
  private val stepFlow: StateFlow<ToolCallStep> = stepFlow
  /**
   * With SupervisorJob, one failing child does not cancel the scope; the scope lives until
   * onHidden cancels it.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Guards fallbackTerminalState and disposed, which are touched both from the mapping coroutine
   * on Dispatchers.Default and from callers of getTerminalState and onHidden.
   */
  private val terminalStateLock = Any()
  private var fallbackTerminalState: TerminalState? = null
  /**
   * Set only by onHidden and never cleared, so from then on both terminal lookups return null.
   */
  private var disposed = false

  // Prefers the session's terminal; otherwise lazily creates a local fallback registered with the project.
  private fun resolveTerminalState(payload: RunShellCommandPayload): TerminalState? =
    synchronized(terminalStateLock) {
      // Stops a terminal from being created or handed out once this presenter is hidden or the
      // project is disposed.
      if (disposed || project.isDisposed) {
        return null
      }
      // A session terminal of any type other than TerminalState counts as absent.
      val sessionTerminalState = payload.terminalState as? TerminalState
      if (sessionTerminalState != null) {
        // Switching to the session terminal releases the local one, so at most one terminal is
        // held for the step.
        fallbackTerminalState?.let { Disposer.dispose(it) }
        fallbackTerminalState = null
        return sessionTerminalState
      }
      // Reuses the existing fallback across emissions; only the first call without a session
      // terminal builds and registers a new one.
      val localTerminalState =
        fallbackTerminalState
          ?: TerminalState(
              initialWidthColumns = TERMINAL_WIDTH_COLUMNS,
              initialHeightColumns = TERMINAL_HEIGHT_ROWS,
              usePartialResize = false,
            )
            .also { state ->
              if (runCatching { Disposer.register(project, state) }.isFailure) {
                // If registering under the project throws, the new terminal is disposed right away
                // and null is returned, leaving fallbackTerminalState unchanged.
                Disposer.dispose(state)
                return null
              }
            }
      fallbackTerminalState = localTerminalState
      return localTerminalState
    }

  /**
   * Eager stateIn starts mapping at construction, so a fallback terminal can be created before
   * anyone reads uiState; steps whose payload is not a RunShellCommandPayload map to null.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  override val uiState: StateFlow<CustomToolUiState.RunShellCommand?> =
    this.stepFlow
      .mapLatest { step ->
        val payload = step.payload as? RunShellCommandPayload ?: return@mapLatest null

        // An empty or "(root)" directory resolves to the project base path
        val effectiveDirectory =
          payload.args.directory.let { dir -> if (dir == "" || dir == "(root)") project.basePath ?: dir else dir }

        // Example: a restored payload is never live, and neither is one without a ttyConnector,
        // whatever the step or payload status.
        val isLiveProcessRunning =
          !payload.isRestored &&
            payload.ttyConnector != null &&
            (
              step.status == StepStatus.RUNNING ||
                payload.status == Status.Waiting ||
                payload.status == Status.RunningInBackground
            )
        // Example: wasPersisted=true, not live, terminalState=null gives true, while a persisted
        // payload that still has a session terminal gives false.
        val isRestoredFromSession =
          payload.isRestored || (payload.wasPersisted && !isLiveProcessRunning && payload.terminalState == null)
        val isBackground = !payload.isRestored && payload.status == Status.RunningInBackground

        // Example: a final step whose payload is RunningInBackground and not restored shows
        // runningDisplayText, and isError stays false.
        CustomToolUiState.RunShellCommand(
          displayText = if (step.status.isFinalState && !isBackground) payload.completedDisplayText else payload.runningDisplayText,
          executionStatus = step.status,
          isError = step.status.isFinalState && step.response.executionStatus.isError && !isBackground,
          command = payload.args.command,
          directory = effectiveDirectory,
          shell = payload.args.shell,
          description = payload.args.description,
          interactive = payload.args.interactive,
          ranInSandbox = payload.ranInSandbox,
          isRestoredFromSession = isRestoredFromSession,
          exitCode = payload.exitCode,
          hasLogicError = payload.exitCodeInfo?.isError ?: false,
          exitCodeSummary = payload.exitCodeInfo?.summary,
          permissionRationale = payload.permissionDecision?.rationale,
          startTimeMillis = payload.startTimeMillis,
          ttyConnector = payload.ttyConnector,
          output = payload.output,
          cancelAction = payload.cancelAction,
          isPermissionRefused =
            payload.permissionDecision is PermissionDecision.Denied || payload.permissionDecision is PermissionDecision.LockedByAdministrator,
          isRunningInBackground = isBackground,
          backgroundSessionId = payload.sessionId,
          terminalState = resolveTerminalState(payload),
        )
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * Reads the current step directly instead of uiState. It neither creates nor disposes a fallback
   * and does not check project.isDisposed.
   */
  override fun getTerminalState(): TerminalState? = synchronized(terminalStateLock) {
    if (disposed) {
      return null
    }
    return (stepFlow.value.payload as? RunShellCommandPayload)?.terminalState as? TerminalState
      ?: fallbackTerminalState
  }

  /**
   * Does nothing when the current payload is not a RunShellCommandPayload or has no cancel action.
   */
  override fun cancel() {
    val payload = stepFlow.value.payload as? RunShellCommandPayload ?: return
    payload.cancelAction?.invoke()
  }

  /**
   * The scope is cancelled first. A resolve already holding the lock finishes before disposed is
   * set, and any later resolve returns null.
   */
  override fun onHidden() {
    coroutineScope.cancel()
    synchronized(terminalStateLock) {
      disposed = true
      fallbackTerminalState?.let { Disposer.dispose(it) }
      fallbackTerminalState = null
    }
  }

  companion object {
    /**
     * These sizes apply only to the local fallback terminal.
     */
    private const val TERMINAL_WIDTH_COLUMNS = 150
    private const val TERMINAL_HEIGHT_ROWS = 24
  }
}
