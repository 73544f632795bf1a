/*
 * Runs Gradle builds for the agent's build tools and turns their output into tool responses.
 * GradleTaskExecutorImpl starts the project's gradlew with the requested tasks and options plus
 * the arguments of Gradle helper extensions. It streams each output line to a callback and parses
 * Kotlin and javac compiler messages from it. runGradleBuild wraps any executor: it keeps a
 * bounded window of console lines, refreshes the step's payload per line and maps the result
 * status to a response. GradleBuildHandler runs a raw command line, while SmartGradleBuildHandler
 * first resolves an operation and an artifact or file into a single assemble or test task.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.jetbrains.plugins.gradle.service.execution.GradleExecutionContext
import org.jetbrains.plugins.gradle.service.project.GradleExecutionHelperExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

/** Gradle tasks and command-line options. */
data class GradleArgs(val tasks: List<String>, val options: List<String>)

/**
 * GradleBuildHandler splits the command line into tasks and options with GradleCliParser.
 */
@Serializable
data class CliArgs(@property:ToolArgument("Gradle tasks and options, e.g. :app:assembleDebug --stacktrace") val commandLine: String)

/**
 * Which fields matter depends on operation: CLI reads commandLine, while ASSEMBLE and TEST read
 * artifact, or path when artifact is missing or blank.
 */
@Serializable
data class GradleBuildArgs(
  @property:ToolArgument("ASSEMBLE, TEST or CLI") val operation: String,
  @property:ToolArgument("For ASSEMBLE and TEST: the absolute path of a file of the artifact") val path: String? = null,
  @property:ToolArgument("For ASSEMBLE and TEST: the artifact as <sub-project path>:<artifact name>, e.g. :app:main") val artifact: String? = null,
  @property:ToolArgument("For CLI: Gradle tasks and options") val commandLine: String? = null,
)

/** How a Gradle run ended: its status and the compilers' messages. */
class GradleBuildResult(val status: Status, val messages: List<BuildEvent.Message>)

/** Runs Gradle tasks on a project's build. */
interface GradleTaskExecutor {
  /** Runs [args] on [project]'s build, handing each output line to [onLine]. */
  suspend fun execute(project: Project, args: GradleArgs, onLine: (String) -> Unit): GradleBuildResult

  companion object {
    /**
     * Each read builds a new GradleTaskExecutorImpl, which keeps no fields of its own.
     */
    val instance: GradleTaskExecutor get() = GradleTaskExecutorImpl()
  }
}

/** Runs the build's Gradle wrapper (`gradlew` in the build's root), as marked an agent's request for the helper extensions. */
class GradleTaskExecutorImpl : GradleTaskExecutor {
  /**
   * Runs on Dispatchers.IO because it starts a process and blocks while reading its output.
   */
  override suspend fun execute(project: Project, args: GradleArgs, onLine: (String) -> Unit): GradleBuildResult = withContext(Dispatchers.IO) {
    val root = GradlePathFinder.suggestGradlePathForAgent(project)
    val gradlew = root.resolve("gradlew").toFile()
    // A missing wrapper is reported through onLine and returned as Failed with no messages; no
    // process is started.
    if (!gradlew.isFile) {
      onLine("No Gradle wrapper (gradlew) in $root")
      return@withContext GradleBuildResult(Status.Failed, emptyList())
    }
    // The agent flag is set before the extensions see the settings, so each extension can tell an
    // agent's run from other runs.
    val settings = GradleExecutionSettings().apply { putUserData(AGENTIC_BUILD_REQUEST, true) }
    // Each registered extension may add arguments and environment variables to the settings; these
    // are then appended to the command line and the process environment.
    GradleExecutionHelperExtension.EP_NAME.extensionList.forEach { it.configureSettings(settings, GradleExecutionContext(project, root)) }
    // The command is gradlew, then tasks, options and extension arguments: tasks [assemble] and
    // options [--continue] with no extension arguments give `gradlew assemble --continue`. stderr
    // is merged into stdout, so one reader sees every line in order.
    val process = ProcessBuilder(listOf(gradlew.path) + args.tasks + args.options + settings.arguments)
      .directory(root.toFile()).redirectErrorStream(true).apply { environment() += settings.env }.start()
    val messages = mutableListOf<BuildEvent.Message>()
    try {
      process.inputStream.bufferedReader().useLines { lines ->
        lines.forEach { line ->
          ensureActive()
          onLine(line)
          // Every line is also parsed, and matching compiler lines are collected for the result.
          parseMessage(line)?.let { messages += it }
        }
      }
      // Exit code 0 is success even when warnings were parsed. A non-zero exit with at least one
      // parsed error is FinishedWithErrors, so that runGradleBuild can list the errors. Any other
      // non-zero exit is Failed.
      val status = when {
        process.waitFor() == 0 -> Status.FinishedSuccessfully
        messages.any { it.severity == BuildEvent.Severity.ERROR } -> Status.FinishedWithErrors
        else -> Status.Failed
      }
      GradleBuildResult(status, messages)
    } finally {
      // Runs on every exit path, so a cancelled or failing read does not leave gradlew running.
      process.destroy()
    }
  }

  companion object {
    /** Marks the settings of a run an agent asked for. */
    val AGENTIC_BUILD_REQUEST: Key<Boolean> = Key.create("studiobot.agentic.build.request")

    private val KOTLIN = Regex("""^([ew]): (?:file://)?(.+?):(\d+):\d+ (.*)$""")
    /**
     * javac form: path, line, error or warning, then text.
     */
    private val JAVAC = Regex("""^(.+?):(\d+): (error|warning): (.*)$""")

    /** A Kotlin compiler ("e: file:///A.kt:3:5 text") or javac ("/A.java:3: error: text") message of [line]. */
    fun parseMessage(line: String): BuildEvent.Message? {
      KOTLIN.find(line)?.destructured?.let { (kind, path, lineNo, text) ->
        return message(if (kind == "e") BuildEvent.Severity.ERROR else BuildEvent.Severity.WARNING, text, path, lineNo.toInt())
      }
      JAVAC.find(line)?.destructured?.let { (path, lineNo, kind, text) ->
        return message(if (kind == "error") BuildEvent.Severity.ERROR else BuildEvent.Severity.WARNING, text, path, lineNo.toInt())
      }
      // Any other line, including Gradle's own output, gives null.
      return null
    }

    /**
     * The position spans one line: start and end are both the reported line.
     */
    private fun message(severity: BuildEvent.Severity, text: String, path: String, line: Int) =
      BuildEvent.Message(severity, text, filePosition = BuildEvent.FilePosition(File(path), line, line))
  }
}

/** Runs [args] on the context's project, showing its progress through [payload] (status, console lines, summary); the model's answer. */
internal suspend fun runGradleBuild(
  context: ToolContext,
  step: MutableToolCallStep,
  args: GradleArgs,
  executor: GradleTaskExecutor,
  payload: (Status, List<String>, String) -> ToolCallPayload<*>,
): Response {
  // Keeps only the newest MAX_CONSOLE_LINES lines; once the window is over the limit, the oldest
  // line is dropped.
  val console = ArrayDeque<String>()
  // Shows a Waiting payload with an empty console before the build starts.
  step.updatePayload(payload(Status.Waiting, emptyList(), ""))
  val result = executor.execute(context.project, args) { line ->
    console.addLast(line)
    if (console.size > MAX_CONSOLE_LINES) console.removeFirst()
    // Every output line republishes a copy of the window with an empty summary, so the step's view
    // follows the build line by line while the deque keeps changing.
    step.updatePayload(payload(Status.Waiting, console.toList(), ""))
  }
  // FinishedWithErrors lists only the ERROR messages, each passed through formatErrorForLlm;
  // warnings are left out.
  val response = when (result.status) {
    Status.FinishedSuccessfully -> Response("$BUILD_FINISHED_PREFIX $BUILD_SUCCESSFUL_SUFFIX", ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY)
    Status.FinishedWithErrors ->
      Response(
        "$BUILD_FINISHED_PREFIX $BUILD_ERROR_SUFFIX:\n" +
          result.messages.filter { it.severity == BuildEvent.Severity.ERROR }.joinToString("\n") { formatErrorForLlm(it) },
        ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS,
      )
    // Interrupted carries only the failure prefix, with no console output.
    Status.Interrupted -> Response(BUILD_FAILURE_PREFIX, ToolExecutionStatus.BUILD_INTERRUPTED)
    else -> Response("$BUILD_FAILURE_PREFIX:\n" + console.takeLast(50).joinToString("\n"), ToolExecutionStatus.BUILD_FAILED)
  }
  // The final payload carries the ending status, the console and the response text as its summary.
  step.updatePayload(payload(result.status, console.toList(), response.message.orEmpty()))
  return response
}

/** Runs the command line of [GradleBuildTool]. */
internal class GradleBuildHandler(private val context: ToolContext, private val args: CliArgs, private val executor: GradleTaskExecutor) : ToolHandler {
  /**
   * Parses the raw command line into tasks and options with GradleCliParser, then builds through
   * runGradleBuild while showing GradleBuildTool's payload.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.setResponse(
      runGradleBuild(context, step, GradleCliParser().parse(args.commandLine), executor) { status, lines, summary ->
        GradleBuildTool.Payload(args, status, lines, summary, isRestored = false)
      }
    )
  }
}

/** Runs [SmartGradleBuildTool]: the assemble or test task of an artifact (named, or holding a file), or a command line. */
internal class SmartGradleBuildHandler(private val context: ToolContext, private val args: GradleBuildArgs, private val executor: GradleTaskExecutor) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Problems found while resolving arrive as GradleToolErrors carrying a ready response. They
    // show a Failed payload with no command line, become the step's response, and no build runs.
    val gradleArgs = try { resolve() } catch (e: GradleToolError) {
      step.updatePayload(SmartGradleBuildTool.Payload(args, null, Status.Failed, isRestored = false))
      return step.setResponse(e.response)
    }
    // Tasks, then options, joined by spaces; this command line is shown in every payload of the
    // run.
    val commandLine = (gradleArgs.tasks + gradleArgs.options).joinToString(" ")
    step.setResponse(
      runGradleBuild(context, step, gradleArgs, executor) { status, lines, summary ->
        SmartGradleBuildTool.Payload(args, commandLine, status, lines, summary, isRestored = false)
      }
    )
  }

  private suspend fun resolve(): GradleArgs {
    // The operation is matched case-insensitively, so "test" and "TEST" both work; error messages
    // still quote the original text.
    val operation = args.operation.uppercase()
    // CLI needs only commandLine; artifact and path are ignored.
    if (operation == "CLI") return GradleCliParser().parse(args.commandLine ?: throw invalid("CLI needs commandLine"))
    if (operation != "ASSEMBLE" && operation != "TEST") throw invalid("Unknown operation ${args.operation}: use ASSEMBLE, TEST or CLI")
    val project = context.project
    // artifact wins over path, and blank values count as missing.
    val coordinate = args.artifact?.takeIf { it.isNotBlank() }?.let { artifact ->
      val split = artifact.lastIndexOf(':')
      if (split < 0) throw invalid("The artifact must be <sub-project path>:<artifact name>, e.g. :app:main")
      // The artifact is split at its last colon: ":app:main" gives sub-project ":app" and artifact
      // "main". ":main" leaves an empty sub-project, which is read as the root ":". "main" has no
      // colon and is rejected above.
      ArtifactCoordinate(artifact.substring(0, split).ifEmpty { ":" }, artifact.substring(split + 1))
    } ?: args.path?.takeIf { it.isNotBlank() }?.let { path ->
      val found = readAction { findProjectDataForFile(project, File(path)) }
      val sourceSet = found?.sourceSetModuleData ?: throw GradleToolError(Response.error("No artifact holds $path", ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND))
      // The source set becomes an artifact coordinate relative to the root module's Gradle path.
      sourceSet.toArtifact(found.projectData.rootModule.gradlePath)
    } ?: throw invalid("$operation needs artifact or path")
    // The coordinate's tasks are also read under a read action.
    val tasks = readAction { findTasksData(project, coordinate) }
    // TEST picks the full test task path and ASSEMBLE the assemble one; a missing task gives
    // BUILD_TASK_NOT_FOUND.
    val task = (if (operation == "TEST") tasks.fullTestTaskPath() else tasks.fullAssembleTaskPath())
      ?: throw GradleToolError(Response.error("No ${operation.lowercase()} task for ${coordinate.subproject_path}:${coordinate.artifact_name}", ToolExecutionStatus.BUILD_TASK_NOT_FOUND))
    // Exactly one task runs, with no options.
    return GradleArgs(listOf(task), emptyList())
  }

  /**
   * Wraps an INVALID_ARGUMENTS response in a GradleToolError, which run catches and turns into the
   * step's response.
   */
  private fun invalid(message: String) = GradleToolError(Response.error(message, ToolExecutionStatus.INVALID_ARGUMENTS))
}
