// Stand-in for the Android IDE's adaptor of Gradle test events to the test results view (com.android.tools.
// idea.testartifacts.testsuite.temp.TestSuiteViewAdaptor): each Gradle test event (suite and test starts and
// ends with their results, and output) is handed to the matching call.
package com.android.tools.idea.testartifacts.testsuite.temp

import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.OperationResult
import com.intellij.openapi.externalSystem.model.task.event.SkippedResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResult
import com.intellij.openapi.externalSystem.model.task.event.TestAssertionFailure
import com.intellij.openapi.externalSystem.model.task.event.TestFailure
import org.jetbrains.plugins.gradle.execution.test.runner.events.TestEventXPPXmlView

interface TestSuiteViewAdaptor {
  /** A Gradle test or suite: its id, its parent's id ("" at the top) and its name. */
  class TestIdentifier(val id: String, val parentId: String, val name: String)

  enum class OutputContentType {
    STD_OUT,
    STD_ERR,
  }

  fun onBeforeSuite(testIdentifier: TestIdentifier, executionConsole: AndroidTestSuiteView)

  fun onBeforeTest(testIdentifier: TestIdentifier, executionConsole: AndroidTestSuiteView)

  fun onAfterTest(testIdentifier: TestIdentifier, result: OperationResult, executionConsole: AndroidTestSuiteView)

  fun onAfterSuite(testIdentifier: TestIdentifier, result: OperationResult, executionConsole: AndroidTestSuiteView)

  fun onOutput(testIdentifier: TestIdentifier, output: String, contentType: OutputContentType, executionConsole: AndroidTestSuiteView)

  fun processEvent(xml: TestEventXPPXmlView, executionConsole: AndroidTestSuiteView) {
    val test = TestIdentifier(xml.testId, xml.testParentId, xml.testName)
    when (xml.testEventType) {
      "beforeSuite" -> onBeforeSuite(test, executionConsole)
      "beforeTest" -> onBeforeTest(test, executionConsole)
      "afterTest" -> onAfterTest(test, result(xml), executionConsole)
      "afterSuite" -> onAfterSuite(test, result(xml), executionConsole)
      "onOutput" ->
        onOutput(test, xml.testEventTestOutput, if (xml.testEventTestOutputDestination == "StdErr") OutputContentType.STD_ERR else OutputContentType.STD_OUT, executionConsole)
    }
  }

  private fun result(xml: TestEventXPPXmlView): OperationResult {
    val (start, end) = xml.eventTestResultStartTime to xml.eventTestResultEndTime
    return when (xml.eventTestResultType) {
      "SUCCESS" -> SuccessResult(start, end)
      "SKIPPED" -> SkippedResult(start, end)
      else -> {
        val (message, trace) = xml.eventTestResultErrorMsg to xml.eventTestResultStackTrace
        FailureResult(start, end, listOf(if (xml.eventTestResultFailureType == "assertionFailed") TestAssertionFailure(message, trace) else TestFailure(message, trace)))
      }
    }
  }
}
