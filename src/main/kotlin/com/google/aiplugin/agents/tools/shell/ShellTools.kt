/*
 * Implements run_shell_command and interact_shell on top of ShellSessions. run_shell_command asks
 * for execute permission, starts a session and waits for it up to a limit, leaving it running in
 * the background if the wait runs out; interact_shell then finds that session by id to read, wait
 * for, feed or stop it, or lists all sessions. Both answer with a RunShellCommandResult built by
 * ShellSession.result, whose output fitOutput trims, and they update the step's payload for
 * display as they go.
 */
package com.google.aiplugin.agents.tools.shell

import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.getUniqueFile
import com.google.studiobot.agentsdk.utils.resolveWorkDir
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** The most output an answer carries; the rest is in the file the answer names. */
private const val MAX_OUTPUT_CHARS = 20_000

/**
 * Fields left at their defaults and null fields are omitted, so the answers never carry the
 * default stderr text and carry sessionId only while the command runs.
 */
private val json = Json { encodeDefaults = false; explicitNulls = false }

/** [output] as the answer carries it: all of it, or its end and the file where all of it was written. */
private fun fitOutput(context: ToolContext, step: MutableToolCallStep, output: String): Pair<String, String?> {
  // Output that fits is returned whole, with "(empty)" for none, and with no file.
  if (output.length <= MAX_OUTPUT_CHARS) return output.ifEmpty { "(empty)" } to null
  val file = context.rootSessionStorage.getToolStorage(step).getUniqueFile(step.toolName, "txt")
  file.toFile().writeText(output)
  // Longer output is written whole to a unique .txt file in the step's tool storage, and only its
  // end is kept: 25,000 characters give the note "(5000 characters before these are in the output
  // file)" followed by the last 20,000.
  return "(${output.length - MAX_OUTPUT_CHARS} characters before these are in the output file)\n" + output.takeLast(MAX_OUTPUT_CHARS) to file.toString()
}

/**
 * exitCode reads "(running)" until the process has ended and its output was read, and sessionId is
 * set only while the process runs, which tells the model whether interact_shell can still reach
 * it.
 */
private fun ShellSession.result(context: ToolContext, step: MutableToolCallStep, output: String): RunShellCommandResult {
  val (stdout, outputFile) = fitOutput(context, step, output)
  return RunShellCommandResult(
    command = command,
    directory = directory.path,
    stdout = stdout,
    exitCode = exitCode?.toString() ?: "(running)",
    status = statusName,
    sessionId = id.takeIf { isRunning },
    outputFile = outputFile,
    wallTimeMs = wallTimeMs,
  )
}

@ToolDescription(
  summary = "Runs a shell command in the project and returns its output and exit code.",
  description =
    "Each command runs in a new shell; the working directory does not carry over between calls, so pass `directory` instead of " +
      "running `cd`. A command still running after `waitMsBeforeAsync` goes on in the background: its answer names the session, " +
      "which interact_shell reads, waits for, sends input to or stops.",
  instructions = "Use run_shell_command for builds, tests, git and other command-line tools; use the file tools to read and change files.",
  examples = ["run_shell_command(command = \"git status\")", "run_shell_command(command = \"./gradlew test\", directory = \"app\", waitMsBeforeAsync = 60000)"],
)
@ToolResult("JSON with the command, its directory, stdout (standard error is captured in it), exitCode, status and, for a command still running, its sessionId; outputFile names the file with all of a long output.")
class RunShellCommandTool : Tool<RunShellCommandArgs> {
  override val name: String = "run_shell_command"
  override val serializationId: String = "RunShellCommandPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<RunShellCommandArgs>>
    get() = RunShellCommandPayload.serializer()

  override fun createHandler(context: ToolContext, args: RunShellCommandArgs): ToolHandler = Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: RunShellCommandArgs) : ToolHandler {
    // Resolved once, when the handler is made; run treats null or a non-folder as a missing
    // directory.
    private val directory: File? = context.project.resolveWorkDir(args.directory)

    override suspend fun getPermissionRequest(): PermissionRequest =
      ExecutePermission.ExecutePermissionRequest(args.command, args.shell, directory, "run_shell_command")

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Waiting is shown before the directory is checked, so even a failed call has a payload.
      var payload = RunShellCommandPayload(args, status = Status.Waiting)
      step.updatePayload(payload)
      if (directory == null || !directory.isDirectory) {
        step.setResponse(Response.error("No such directory: ${args.directory}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        return
      }
      val session = ShellSessions.start(context.project, args.command, directory, args.shell)
      // The payload now holds the live connector for the terminal view, with kill as its cancel
      // action.
      payload =
        payload.copy(
          status = Status.Running,
          sessionId = session.id,
          startTimeMillis = session.startTimeMillis,
          ttyConnector = session.ttyConnector,
          cancelAction = session::kill,
        )
      step.updatePayload(payload)
      val ended =
        try {
          // With runInBackground the call does not wait, and ended is false. runInterruptible lets
          // cancelling the coroutine interrupt the blocking wait; the process is then killed and
          // the cancellation rethrown.
          args.runInBackground.not() && runInterruptible(Dispatchers.IO) { session.waitFor(args.waitMsBeforeAsync) }
        } catch (e: CancellationException) {
          session.kill()
          throw e
        }
      // newOutput moves the session's cursor, so a later interact_shell status returns only what
      // was printed after this answer.
      val output = session.newOutput()
      val exitCode = session.exitCode
      step.updatePayload(
        payload.copy(
          status = if (ended) Status.Finished else Status.RunningInBackground,
          output = output,
          exitCode = exitCode,
          exitCodeInfo = exitCode?.let { ExitCodeInfo(it != 0, if (it == 0) null else "Exited with code $it") },
        )
      )
      step.setResponse(Response.success(json.encodeToString(RunShellCommandResult.serializer(), session.result(context, step, output))))
    }
  }
}

@ToolDescription(
  summary = "Reads, waits for, sends input to or stops a shell session that run_shell_command left running, or lists the sessions.",
  examples = ["interact_shell(sessionId = \"1a2b3c4d\", action = \"wait\", waitMs = 30000)", "interact_shell(sessionId = \"1a2b3c4d\", action = \"send_input\", input = \"y\\n\")"],
)
@ToolResult("JSON with the session's new output (stdout), its status and exit code; for \"list\", the sessions.")
class InteractShellTool : Tool<InteractShellArgs> {
  override val name: String = "interact_shell"
  override val serializationId: String = "InteractShellPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<InteractShellArgs>>
    get() = InteractShellPayload.serializer()

  override fun createHandler(context: ToolContext, args: InteractShellArgs): ToolHandler = Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: InteractShellArgs) : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(InteractShellPayload(args))
      val action = args.effectiveAction
      if (action == "list") {
        // Sessions are listed oldest first, and the answer wraps the list as {"sessions": [...]}.
        val sessions = ShellSessions.all().map { SessionSummary(it.id, it.command, it.statusName, it.exitCode?.toString() ?: "(running)", it.wallTimeMs) }
        step.updatePayload(InteractShellPayload(args, sessions = sessions))
        step.setResponse(Response.success(json.encodeToString(kotlinx.serialization.builtins.ListSerializer(SessionSummary.serializer()), sessions).let { "{\"sessions\":$it}" }))
        return
      }
      // A missing or unknown id is an error; killed sessions are dropped from ShellSessions once
      // their process exits, so they are not found either.
      val session = args.sessionId?.let { ShellSessions[it] }
      if (session == null) {
        step.setResponse(Response.error("No shell session ${args.sessionId}; interact_shell(action = \"list\") lists them.", ToolExecutionStatus.INVALID_ARGUMENTS))
        return
      }
      // Input is sent only to a running process; for a finished one, send_input just reads its
      // output. wait blocks on an IO thread for up to waitMs.
      when (action) {
        "send_input" -> if (session.isRunning) session.send(args.input.orEmpty())
        "kill" -> session.kill()
        "wait" -> runInterruptible(Dispatchers.IO) { session.waitFor(args.waitMs) }
        "status" -> {}
        else -> {
          step.setResponse(Response.error("Unknown action \"$action\".", ToolExecutionStatus.INVALID_ARGUMENTS))
          return
        }
      }
      // Input takes a moment to be answered.
      if (action == "send_input") runInterruptible(Dispatchers.IO) { session.waitFor(minOf(args.waitMs, 1000)) }
      // fullOutput leaves the cursor where it is, while newOutput moves it.
      var output = if (args.fullOutput) session.fullOutput() else session.newOutput()
      if (args.filter.isNotBlank()) {
        // A filter that is not a valid regular expression is matched as plain text, e.g. "foo("
        // then keeps the lines that contain "foo(" literally.
        val regex = runCatching { Regex(args.filter) }.getOrElse { Regex(Regex.escape(args.filter)) }
        output = output.lines().filter { regex.containsMatchIn(it) }.joinToString("\n")
      }
      // The filtered output is what fitOutput may cut and write to a file.
      val result = session.result(context, step, output)
      // hasProducedOutput looks at all of the session's output, whatever the filter or cursor.
      step.updatePayload(
        InteractShellPayload(
          args,
          output = output,
          status = session.statusName,
          exitCode = result.exitCode,
          command = session.command,
          directory = session.directory.path,
          wallTimeMs = session.wallTimeMs,
          hasProducedOutput = session.fullOutput().isNotEmpty(),
        )
      )
      step.setResponse(Response.success(json.encodeToString(RunShellCommandResult.serializer(), result)))
    }
  }
}
