/*
 * Holds the serializable arguments, payloads and answers of the run_shell_command and
 * interact_shell tools. Args are what the model sends, payloads are what a step stores and shows,
 * and RunShellCommandResult is the JSON the model reads back. The @Transient fields hold the live
 * connector, terminal, cancel action and permission decision; they are left out when a payload is
 * stored and come back as null. The result's companion reads a stored answer back to tell whether
 * its command failed.
 */
package com.google.aiplugin.agents.tools.shell

import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.jediterm.terminal.TtyConnector
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Defaults apply when the model leaves an argument out: the command runs in the foreground and is
 * waited for up to 30,000 ms before it goes on in the background.
 */
@Serializable
data class RunShellCommandArgs(
  @ToolArgument("The command to run, in a shell (sh on Linux and macOS, cmd on Windows).") val command: String,
  @ToolArgument("The folder to run it in: a path relative to the project root or an absolute one; empty or \"(root)\" for the project root.")
  val directory: String = "",
  @ToolArgument("A short description of what the command does, for the user.") val description: String = "",
  @ToolArgument("The shell to run the command with, such as \"bash\"; the default shell when empty.") val shell: String? = null,
  @ToolArgument("Whether the command may ask for input, which is then sent with interact_shell.") val interactive: Boolean = false,
  @ToolArgument("Start the command in the background at once and return its session id.") val runInBackground: Boolean = false,
  @ToolArgument("How long to wait for the command before it goes on in the background, in milliseconds.") val waitMsBeforeAsync: Long = 30_000,
)

/** How a command's run stands. */
enum class Status {
  /**
   * run_shell_command starts at Waiting, moves to Running once the process has started, and ends
   * at Finished or, when the wait runs out, at RunningInBackground.
   */
  Waiting,
  Running,
  RunningInBackground,
  Finished,
  Killed,
  Failed,
}

/** What a command's exit code means. */
@Serializable data class ExitCodeInfo(val isError: Boolean, val summary: String?)

/** A shell command's call: its state while it runs (the live process and terminal are not stored) and its result. */
@Serializable
data class RunShellCommandPayload(
  override val args: RunShellCommandArgs,
  val status: Status? = null,
  val output: String = "",
  val exitCode: Int? = null,
  val exitCodeInfo: ExitCodeInfo? = null,
  val sessionId: String? = null,
  val startTimeMillis: Long? = null,
  val ranInSandbox: Boolean = false,
  /** Whether the payload was read back from storage, without its process. */
  val isRestored: Boolean = false,
  val wasPersisted: Boolean = false,
  @Transient val ttyConnector: TtyConnector? = null,
  /** The terminal the session shows its output in, kept by the UI. */
  @Transient val terminalState: Any? = null,
  @Transient val cancelAction: (() -> Unit)? = null,
  @Transient val permissionDecision: PermissionDecision? = null,
) : ToolCallPayload<RunShellCommandArgs> {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.EXECUTE

  override val runningDisplayText: String
    get() = if (status == Status.RunningInBackground) "Running in the background: ${args.command}" else "Running ${args.command}"

  /**
   * The exit code is shown only when it is known and not zero: exit code 2 gives "Ran make (exit
   * code 2)", while 0 or null gives "Ran make".
   */
  override val completedDisplayText: String
    get() = "Ran ${args.command}" + (exitCode?.takeIf { it != 0 }?.let { " (exit code $it)" } ?: "")
}

@Serializable
data class InteractShellArgs(
  @ToolArgument("The id of the session that run_shell_command started; not needed to list sessions.") val sessionId: String? = null,
  @ToolArgument("What to do: \"status\" to read new output, \"wait\" to wait for the end or a prompt, \"send_input\" to type input, \"kill\" to stop the process, \"list\" to list sessions.")
  val action: String? = null,
  @ToolArgument("The input to send, with a newline to submit it.") val input: String? = null,
  @ToolArgument("How long to wait, in milliseconds.") val waitMs: Long = 10_000,
  @ToolArgument("Stop the process.") val terminate: Boolean = false,
  @ToolArgument("A regular expression: only output lines that match it are returned.") val filter: String = "",
  @ToolArgument("Return all of the session's output, not only what is new.") val fullOutput: Boolean = false,
) {
  /** The action, as given or as the other arguments imply. */
  val effectiveAction: String
    get() =
      action?.takeIf { it.isNotBlank() }
        ?: when {
          // A non-blank action always wins; otherwise terminate comes before input, and input
          // before a missing session id, e.g. sessionId "ab", input "y\n" and terminate true give
          // "kill", and no arguments at all give "list".
          terminate -> "kill"
          input != null -> "send_input"
          sessionId == null -> "list"
          else -> "status"
        }
}

/**
 * exitCode is a string so that "(running)" can stand for a session that has not ended.
 */
@Serializable
data class SessionSummary(val sessionId: String, val command: String, val status: String?, val exitCode: String?, val wallTimeMs: Long)

@Serializable
data class InteractShellPayload(
  override val args: InteractShellArgs,
  val output: String = "",
  val screen: String? = null,
  val status: String? = null,
  val exitCode: String? = null,
  val command: String? = null,
  val directory: String? = null,
  val wallTimeMs: Long = 0,
  val sessions: List<SessionSummary> = emptyList(),
  val hasProducedOutput: Boolean = false,
) : ToolCallPayload<InteractShellArgs> {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.EXECUTE

  override val runningDisplayText: String
    get() = "Shell session ${args.sessionId.orEmpty()}: ${args.effectiveAction}"

  /**
   * Until a status is known, the action is shown in its place.
   */
  override val completedDisplayText: String
    get() = if (args.effectiveAction == "list") "Listed shell sessions" else "Shell session ${args.sessionId.orEmpty()}: ${status ?: args.effectiveAction}"
}

/** Whether an output line only stands for missing output, such as "(empty)". */
fun isPlaceholderOutput(line: String): Boolean = line.isBlank() || line.trim() in PLACEHOLDERS

/**
 * Among these are the texts the shell tools put where output is missing: "(empty)" for no output,
 * "(captured in stdout)" for stderr and "(running)" for an exit code not yet known.
 */
private val PLACEHOLDERS = setOf("(empty)", "(captured in stdout)", "(running)", "(no output)")

/** The answer of a shell command, as the model reads it (JSON). */
@Serializable
data class RunShellCommandResult(
  val command: String,
  val directory: String,
  val stdout: String,
  val stderr: String = "(captured in stdout)",
  val exitCode: String,
  val status: String,
  val sessionId: String? = null,
  val outputFile: String? = null,
  val wallTimeMs: Long = 0,
  val screen: String? = null,
) {
  companion object {
    /**
     * Unknown keys are ignored, so answers with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Whether [message] is a shell command's answer whose command failed. */
    fun isError(message: String?): Boolean = exitCodeOf(message)?.let { it != 0 } == true

    /** The failure [message] tells, or [fallback] when it is not a failed command's answer. */
    fun extractErrorMessage(message: String?, fallback: String): String {
      // A null message gives the fallback; a message that does not decode as this result,
      // including one that lacks command, directory, stdout, exitCode or status, is returned as it
      // is.
      val result = message?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() } ?: return message ?: fallback
      // Only a decoded answer whose exit code reads as a nonzero number becomes the short message,
      // e.g. "`make` exited with code 2".
      return if (isError(message)) "`${result.command}` exited with code ${result.exitCode}" else fallback
    }

    private fun exitCodeOf(message: String?): Int? =
      message?.let { runCatching { json.parseToJsonElement(it) as? JsonObject }.getOrNull() }?.get("exitCode")?.jsonPrimitive?.let {
        // exitCode is written as a string in these answers, so a quoted number such as "1" is
        // parsed from its content; "(running)" or a missing key gives null, which isError reads as
        // no failure.
        it.intOrNull ?: it.content.toIntOrNull()
      }
  }
}
