/*
 * Collects the outcome of one test run from three kinds of IDE callbacks and exposes its exit code
 * through a deferred. The caller attaches the process handler and sets executionId. Structured
 * runner events then build a summary, but only for that handler, while raw process text
 * accumulates as a fallback. Process termination or a failed start completes the deferred.
 * currentSummary prefers the structured summary and otherwise wraps the raw text.
 */
package com.android.studio.ml.testgeneration.tools

import com.intellij.execution.ExecutionListener
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

/**
 * Tracks test execution via SMTRunnerEventsAdapter (structured test results) and
 * ProcessListener (raw process output fallback).
 */
class TestExecutionTracker(
  private val testTarget: String,
  private val onError: (message: String) -> Unit = {},
) : SMTRunnerEventsAdapter(), ProcessListener, ExecutionListener {

  // Must be set before processNotStarted fires; while it is null, start failures are ignored.
  var executionId: Long? = null

  // Set by attachProcessHandler. While it is null, onTestingFinished and destroyProcessIfRunning
  // return without doing anything.
  private val processHandlerRef = AtomicReference<ProcessHandler?>(null)
  // StringBuffer is synchronized, so process output callbacks can append while another thread
  // reads it.
  private val outputBuilder = StringBuffer()
  private val summaryRef = AtomicReference<TestSummary?>(null)
  // Completes once, with the process exit code or -1 on a failed start; later complete calls have
  // no effect.
  internal val processTerminatedDeferred = CompletableDeferred<Int>()

  fun attachProcessHandler(handler: ProcessHandler) {
    processHandlerRef.set(handler)
    handler.addProcessListener(this)
  }

  fun destroyProcessIfRunning() {
    val handler = processHandlerRef.get() ?: return
    if (!handler.isProcessTerminated) {
      handler.destroyProcess()
    }
  }

  // Passes exit code 0, so blank raw output reads as "All tests passed successfully." with zero
  // counts.
  fun currentSummary(): TestSummary =
    summaryRef.get() ?: TestSummary.fromOutput(outputBuilder.toString(), 0)

  // --- ExecutionListener ---

  override fun processNotStarted(executorId: String, e: ExecutionEnvironment) {
    val execId = e.executionId
    if (executionId != null && execId == executionId) {
      onError("Test process failed to start for '$testTarget'.")
      processTerminatedDeferred.complete(-1)
    }
  }

  // --- SMTRunnerEventsAdapter ---

  override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
    val ourProcess = processHandlerRef.get() ?: return
    if (testsRoot.handler != ourProcess) return

    // Only leaf nodes count as tests, so suites are skipped. With 3 passed, 1 failed and 1
    // ignored, the counts are successCount 3 and failureCount 1.
    val tests = testsRoot.allTests.filter { it.isLeaf }
    val passed = tests.count { it.isPassed }
    val failed = tests.count { it.isDefect && !it.isIgnored }

    val output = StringBuilder()
    for (test in tests) {
      val status = when {
        test.isPassed -> "PASSED"
        test.isIgnored -> "IGNORED"
        else -> "FAILED"
      }
      output.appendLine("[testFinished: ${test.name} - $status]")
    }
    // Empty only when no leaf tests were reported.
    if (output.isEmpty()) {
      output.appendLine("All tests passed successfully.")
    }
    summaryRef.set(TestSummary(output = output.toString().trim(), successCount = passed, failureCount = failed))
  }

  // --- ProcessListener ---

  override fun startNotified(event: ProcessEvent) {}
  override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    outputBuilder.append(event.text)
  }

  override fun processTerminated(event: ProcessEvent) {
    val summary = summaryRef.get()
    // A summary with zero counts is treated like a missing one. For example, exit code 1 with no
    // tests reported still calls onError with the raw output.
    val outputWasEmpty = summary == null || (summary.successCount == 0 && summary.failureCount == 0)
    if (event.exitCode != 0 && outputWasEmpty) {
      onError("Test process exited abnormally with code ${event.exitCode}. Output:\n$outputBuilder")
    }
    // onError has already run by the time waiters on the deferred are resumed.
    processTerminatedDeferred.complete(event.exitCode)
  }
}
