/*
 * Runs one test class through its Gradle test task together with a coverage report task, waits for
 * the process to end, then returns test counts and line coverage for one source file as JSON. The
 * handler finds the test task from the Gradle source set that owns the test file, and derives the
 * report task and the class name from it. A tracker subscribed on the project's message bus
 * follows the run, and the subscription is disposed on every exit. JacocoXmlReport then finds the
 * newest XML report under the module and reads it.
 */
package com.android.studio.ml.testgeneration.tools

import com.android.studio.ml.gradle.buildsystem.GradlePathFinder
import com.android.studio.ml.gradle.buildsystem.findProjectDataForFile
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.execution.ExecutionManager
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.openapi.util.Disposer
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.plugins.gradle.execution.test.runner.GradleTestRunner
import org.w3c.dom.Element

@Serializable
data class RunTestWithCoverageArgs(
  @property:ToolArgument("The test file to run, relative to the project root") val testTarget: String,
  @property:ToolArgument("The source file whose line coverage is reported, relative to the project root") val targetSourceFile: String,
)

/** Runs the test file's class through its Gradle test task with the coverage report task, then reads both results. */
class RunTestWithCoverageHandler(private val context: ToolContext, private val args: RunTestWithCoverageArgs) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val name = File(args.testTarget).name
    step.updatePayload(SimplePayload(args, null, "Running $name with coverage", "Ran $name with coverage"))
    step.setResponse(runWithCoverage())
  }

  private suspend fun runWithCoverage(): Response {
    val project = context.project
    val root = File(project.basePath!!)
    // Both arguments are resolved against the project root. A missing or non-regular test file
    // ends the call before Gradle runs.
    val testFile = File(root, args.testTarget).takeIf { it.isFile }
      ?: return Response.error("Test file not found: ${args.testTarget}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    val found = project.findProjectDataForFile(testFile)
    val testTask = found?.sourceSetModuleData?.findTasksData()?.fullTestTaskPath()
      ?: return Response.error("No Gradle test task runs ${args.testTarget}.", ToolExecutionStatus.BUILD_TASK_NOT_FOUND)
    // The report task sits in the same Gradle project as the test task. For :app:testDebugUnitTest
    // the task name is testDebugUnitTest, so the report task is
    // :app:createDebugUnitTestCoverageReport. For :lib:test it is :lib:jacocoTestReport.
    val taskName = testTask.substringAfterLast(':')
    val reportTask = testTask.substringBeforeLast(':') + ":" +
      if (taskName.endsWith("UnitTest")) "create${taskName.removePrefix("test")}CoverageReport" else "jacocoTestReport"
    // The first line that starts with package gives the package. For package com.a in FooTest.kt
    // the filter is com.a.FooTest. Without a package line it is just FooTest.
    val packageName = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE).find(testFile.readText())?.groupValues?.get(1)
    val testClass = listOfNotNull(packageName, testFile.nameWithoutExtension).joinToString(".")

    var error: String? = null
    // The tracker reports a failure through this callback. The failure is only checked after the
    // process has ended.
    val tracker = TestExecutionTracker(args.testTarget) { error = it }
    // The execution id is set before subscribing and starting, so the tracker can tie events on
    // the bus to this run.
    val env = ExecutionEnvironment().also { tracker.executionId = it.executionId }
    val disposable = Disposer.newDisposable()
    try {
      project.messageBus.connect(disposable).apply {
        subscribe(SMTRunnerEventsListener.TEST_STATUS, tracker)
        subscribe(ExecutionManager.EXECUTION_TOPIC, tracker)
      }
      GradleTestRunner.start(project, env, GradlePathFinder.suggestGradlePathForAgent(project), listOf(testTask, "--tests", testClass, reportTask))?.let {
        tracker.attachProcessHandler(it)
        // The handler is attached before startNotify, so the tracker sees the process from its
        // first output.
        it.startNotify()
      }
      tracker.processTerminatedDeferred.await()
    } catch (e: CancellationException) {
      tracker.destroyProcessIfRunning()
      throw e
    } finally {
      Disposer.dispose(disposable)
    }
    // An error from the tracker is returned instead of any coverage result.
    error?.let { return Response.error(it) }

    val summary = tracker.currentSummary()
    // The report is searched under the Gradle root module's linked path, or under the project root
    // when that path is not known.
    val moduleDir = found?.projectData?.rootModule?.linkedProjectPath?.let(::File) ?: root
    val lines = JacocoXmlReport.find(moduleDir)?.lines(args.targetSourceFile)
      ?: return Response.error("${summary.output}\nNo coverage report covers ${args.targetSourceFile}.")
    // Only lines the report lists count toward the total. Integer division truncates: 30 covered
    // of 40 gives 75, and 2 of 3 gives 66. An empty map gives 0 instead of dividing by zero.
    val covered = lines.count { it.value }
    val result = RunTestWithCoverageResult(
      testTarget = args.testTarget,
      testSummary = summary.output,
      testSuccessCount = summary.successCount,
      testFailureCount = summary.failureCount,
      targetSourceFile = args.targetSourceFile,
      coveragePercentage = if (lines.isEmpty()) 0 else covered * 100 / lines.size,
      totalLines = lines.size,
      coveredLines = covered,
      uncoveredLineNumbers = lines.filterValues { !it }.keys.sorted(),
    )
    return Response.success(Json.encodeToString(RunTestWithCoverageResult.serializer(), result))
  }
}

/** A JaCoCo XML coverage report: per source file, whether each line with code ran. */
class JacocoXmlReport(private val file: File) {
  /** Line number to covered, for the source file whose package path and name end [sourcePath]; null if the report has none. */
  fun lines(sourcePath: String): Map<Int, Boolean>? {
    val factory = DocumentBuilderFactory.newInstance()
    // With this feature off, parsing does not load the DTD that the report's doctype names.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val packages = factory.newDocumentBuilder().parse(file).getElementsByTagName("package")
    for (p in (0 until packages.length).map { packages.item(it) as Element }) {
      val sources = p.getElementsByTagName("sourcefile")
      val source = (0 until sources.length).map { sources.item(it) as Element }
        .find { sourcePath.replace('\\', '/').endsWith("${p.getAttribute("name")}/${it.getAttribute("name")}".trimStart('/')) } ?: continue
      val lines = source.getElementsByTagName("line")
      // A line counts as covered when its ci (covered instructions) attribute is above zero.
      return (0 until lines.length).map { lines.item(it) as Element }.associate { it.getAttribute("nr").toInt() to (it.getAttribute("ci").toInt() > 0) }
    }
    return null
  }

  companion object {
    /** The newest coverage report under [moduleDir]'s build/reports. */
    fun find(moduleDir: File): JacocoXmlReport? =
      File(moduleDir, "build/reports").walk().filter { it.extension == "xml" && Regex("jacoco|coverage").containsMatchIn(it.path) }
        .maxByOrNull { it.lastModified() }?.let(::JacocoXmlReport)
  }
}
