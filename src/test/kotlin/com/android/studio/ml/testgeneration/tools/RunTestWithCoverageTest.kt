/*
 * Tests the run_test_with_coverage tool and the TestExecutionTracker behind it. The first test
 * lays out a Gradle project in ToolTestHost whose gradlew script writes a JUnit result file and a
 * JaCoCo report, then decodes the tool's JSON answer. The second test feeds a tracker
 * process-start, output, test-tree and termination events directly. It checks that the tracker
 * ignores events from other executions or process handlers, and that it reports a failed start or
 * an abnormal exit through its error callback.
 */
package com.android.studio.ml.testgeneration.tools

import com.google.aiplugin.agents.tools.ToolTestHost
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.SMTestProxy.Outcome
import com.intellij.execution.process.ProcessOutputTypes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class RunTestWithCoverageTest {
  @Test
  fun `run_test_with_coverage gives the test counts and the target's uncovered lines`() =
    ToolTestHost().use { host ->
      host.file("settings.gradle", "include ':lib'\n")
      host.file("lib/build.gradle", "plugins { id 'org.jetbrains.kotlin.jvm'; id 'jacoco' }\n")
      host.file("lib/src/main/kotlin/com/example/B.kt", "package com.example\n\nclass B {\n  fun f() = 1\n  fun g() = 2\n}\n")
      host.file("lib/src/test/kotlin/com/example/BTest.kt", "package com.example\n\nclass BTest\n")
      // The script echoes its arguments, writes the result and report files where the tool reads
      // them, and exits with 1. The tool still reads results after that failing exit.
      host.file("gradlew", """
        #!/bin/sh
        echo "args: $*"
        mkdir -p lib/build/test-results/test lib/build/reports/jacoco/test
        echo '<testsuite><testcase name="f"/><testcase name="g"><failure/></testcase><testcase name="h"><skipped/></testcase></testsuite>' > lib/build/test-results/test/TEST-com.example.BTest.xml
        echo '<?xml version="1.0"?><!DOCTYPE report PUBLIC "-//JACOCO//DTD Report 1.1//EN" "report.dtd"><report name="lib"><package name="com/example"><sourcefile name="B.kt"><line nr="3" mi="0" ci="2"/><line nr="4" mi="0" ci="3"/><line nr="5" mi="3" ci="0"/></sourcefile></package></report>' > lib/build/reports/jacoco/test/jacocoTestReport.xml
        exit 1
      """.trimIndent() + "\n").setExecutable(true)
      // Both paths are relative to the project root: the test file to run and the source file
      // whose coverage is reported.
      val step = host.call("run_test_with_coverage", mapOf("testTarget" to "lib/src/test/kotlin/com/example/BTest.kt", "targetSourceFile" to "lib/src/main/kotlin/com/example/B.kt"))
      val result = Json.decodeFromString(RunTestWithCoverageResult.serializer(), step.response.message!!)
      assertEquals("[testFinished: f - PASSED]\n[testFinished: g - FAILED]\n[testFinished: h - IGNORED]", result.testSummary)
      assertEquals(listOf(1, 1, 66, 3, 2), listOf(result.testSuccessCount, result.testFailureCount, result.coveragePercentage, result.totalLines, result.coveredLines))
      assertEquals(listOf(5), result.uncoveredLineNumbers)
    }

  /**
   * A real process handler for a shell that exits immediately with the given code; only its
   * identity is compared.
   */
  private fun process(exitCode: Int) = OSProcessHandler(ProcessBuilder("sh", "-c", "exit $exitCode").start())

  @Test
  fun `the tracker counts only its own run's tests, and tells a failed start or an abnormal exit without results`() {
    val errors = mutableListOf<String>()
    val tracker = TestExecutionTracker("BTest") { errors += it }
    val env = ExecutionEnvironment()
    tracker.processNotStarted("Run", env)
    // Before executionId is set, the tracker cannot tell its own execution, so it ignores a start
    // failure.
    assertEquals(emptyList(), errors, "no execution id yet")
    tracker.executionId = env.executionId
    // A different environment's execution id does not match, so this is ignored; the same env on
    // the next line is reported.
    tracker.processNotStarted("Run", ExecutionEnvironment())
    tracker.processNotStarted("Run", env)
    assertEquals(listOf("Test process failed to start for 'BTest'."), errors)
    // A failed start also completes the termination deferred, with -1 as the exit code.
    assertEquals(-1, runBlocking { tracker.processTerminatedDeferred.await() })

    val ours = process(0)
    val other = TestExecutionTracker("CTest") { errors += it }.apply { attachProcessHandler(ours) }
    other.onTextAvailable(ProcessEvent(ours, "some output\n"), ProcessOutputTypes.STDOUT)
    // Before any tests finish, the summary is the collected output with its trailing newline
    // trimmed, and both counts are zero.
    assertEquals(TestSummary("some output", 0, 0), other.currentSummary())
    // This test tree belongs to another process handler, so it leaves the summary unchanged.
    other.onTestingFinished(SMTestProxy.SMRootTestProxy(process(0), listOf(SMTestProxy("x", Outcome.PASSED))))
    assertEquals(TestSummary("some output", 0, 0), other.currentSummary())
    other.onTestingFinished(SMTestProxy.SMRootTestProxy(ours, listOf(SMTestProxy("x", Outcome.PASSED), SMTestProxy("y", Outcome.FAILED))))
    // A tree from the attached handler replaces the text with one line per test and counts one
    // pass and one failure.
    assertEquals(TestSummary("[testFinished: x - PASSED]\n[testFinished: y - FAILED]", 1, 1), other.currentSummary())
    other.processTerminated(ProcessEvent(ours, exitCode = 1))
    // A nonzero exit after test results have arrived adds no error; the one error is still the
    // start failure.
    assertEquals(1, errors.size, "failed tests are no abnormal exit")

    // This tracker gets output but no process handler or test results, so a nonzero exit counts as
    // abnormal.
    val empty = TestExecutionTracker("DTest") { errors += it }
    empty.onTextAvailable(ProcessEvent(ours, "boom\n"), ProcessOutputTypes.STDOUT)
    empty.processTerminated(ProcessEvent(ours, exitCode = 2))
    // The error message quotes the exit code and the raw collected output, trailing newline
    // included.
    assertEquals("Test process exited abnormally with code 2. Output:\nboom\n", errors.last())
  }
}
