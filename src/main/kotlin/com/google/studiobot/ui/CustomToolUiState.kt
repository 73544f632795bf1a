package com.google.studiobot.ui

import com.android.studio.ml.bot.ui.compose.terminal.TerminalState
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.jediterm.terminal.TtyConnector

/** What a tool call's card shows, as its presenter computes it from the call's step. */
sealed interface CustomToolUiState {
  /** A shell command: its text, where it runs, how it went, and the live terminal while it runs. */
  data class RunShellCommand(
    val displayText: String,
    val executionStatus: StepStatus,
    val isError: Boolean,
    val command: String,
    val directory: String,
    val shell: String?,
    val description: String?,
    val interactive: Boolean,
    val ranInSandbox: Boolean,
    val isRestoredFromSession: Boolean,
    val exitCode: Int?,
    val hasLogicError: Boolean,
    val exitCodeSummary: String?,
    val permissionRationale: String?,
    val startTimeMillis: Long?,
    val ttyConnector: TtyConnector?,
    val output: String,
    val cancelAction: (() -> Unit)?,
    val isPermissionRefused: Boolean,
    val isRunningInBackground: Boolean,
    val backgroundSessionId: String?,
    val terminalState: TerminalState?,
  ) : CustomToolUiState

  /** An action on a shell session: what was sent and what the session shows. */
  data class InteractShell(
    val toolCardTitle: String,
    val status: StepStatus,
    val isError: Boolean,
    val sessionId: String?,
    val action: String,
    val input: String?,
    val command: String?,
    val directory: String?,
    val output: String,
    val screen: String?,
    val sessionStatus: ShellSessionStatus?,
    val exitCode: String?,
    val wallTimeMs: Long,
    val sessions: List<SessionSummaryItem>,
    val hasProducedOutput: Boolean,
    val hasFilter: Boolean,
  ) : CustomToolUiState

  enum class ShellSessionStatus {
    RUNNING,
    FINISHED,
    KILLED,
    ERROR,
  }

  data class SessionSummaryItem(
    val sessionId: String,
    val command: String,
    val status: ShellSessionStatus?,
    val exitCode: String?,
    val wallTimeMs: Long,
  )
}
