/*
 * Describes what each kind of tool-call card displays, with one data class per tool, so the UI can
 * choose a card by matching on the subtype. Each state carries the call's StepStatus and an error
 * flag beside its tool-specific fields. The shell states also hold live objects such as a
 * TtyConnector, a terminal state and a cancel callback, so they describe a call still running and
 * not only stored data. OutlineItem, SearchResult and SessionSummaryItem do not implement the
 * interface: they are rows inside a parent state, not cards of their own.
 */
package com.google.studiobot.ui

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.terminal.TerminalState
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.jediterm.terminal.TtyConnector
import java.io.File
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.icon.IconKey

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

  /**
   * This is the state of a shell session as InteractShell reports it. The fields that hold it are
   * nullable, and null there means no status was given.
   */
  enum class ShellSessionStatus {
    RUNNING,
    FINISHED,
    KILLED,
    ERROR,
  }

  /**
   * One row of InteractShell's session list: a session's command, state, exit code and run time.
   * The exit code is kept as text, as in InteractShell itself.
   */
  data class SessionSummaryItem(
    val sessionId: String,
    val command: String,
    val status: ShellSessionStatus?,
    val exitCode: String?,
    val wallTimeMs: Long,
  )

  /** A file read: the file, the lines read, and whether it failed. */
  data class ReadFile(
    val title: String,
    val status: StepStatus,
    val failed: Boolean,
    val absolutePath: String,
    val displayName: String,
    val fileIcon: KeyedIcon?,
    val startLine: Int?,
    val endLine: Int?,
    /** The file, when the read kept its text. */
    val fileWithLineNumbers: File?,
  ) : CustomToolUiState

  /** A file's outline: its declarations, [itemOffset] of [totalItems] on. */
  data class ReadFileOutline(
    val title: String,
    val status: StepStatus,
    val isError: Boolean,
    val displayFileName: String,
    val fileIcon: KeyedIcon?,
    val items: List<OutlineItem>,
    val totalItems: Int,
    val itemOffset: Int,
  ) : CustomToolUiState

  /** A declaration of an outline, nested [indent] deep, at [lineRange] (from 1). */
  data class OutlineItem(val indent: Int, val signature: String, val lineRange: IntRange?, val icon: KeyedIcon?)

  /** A search: what it looked for, with which arguments, and what it found. */
  data class SearchResults(
    val title: String,
    val status: StepStatus,
    val isError: Boolean,
    val icon: IconKey,
    val terms: List<String>,
    val results: List<SearchResult>,
    val totalResultsCount: Int,
    val hasExactMatches: Boolean,
    val arguments: Map<String, String>,
  ) : CustomToolUiState

  /** A search result: a file (or folder), and the line found in it (from 1) with its text. */
  data class SearchResult(
    val absoluteFilePath: String,
    val projectRelativeFilePath: String,
    val line: Int,
    val preview: String?,
    val isDirectory: Boolean,
    val isExact: Boolean,
    val lineCount: String?,
  )

  /** A file's analysis: the file and how it went. */
  data class AnalyzeFile(val title: String, val status: StepStatus, val isError: Boolean, val fileName: String) : CustomToolUiState

  /** A URL read: the address, and the text read once done. */
  data class ReadUrl(val title: String, val status: StepStatus, val isError: Boolean, val url: String, val resultMarkdown: MarkdownUiState?) : CustomToolUiState
}

/** Markdown text with its parsed blocks. */
data class MarkdownUiState(val markdown: String, val blocks: List<MarkdownBlock>)
