// Stand-in for the Android IDE's instrumented test results view (com.android.tools.idea.testartifacts.
// instrumented.testsuite.view.AndroidTestSuiteView): it passes each test event on to its listeners and keeps
// the run's console text; it shows no window of its own, so the console's errors show as notifications.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.idea.StandinHost
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

class AndroidTestSuiteView(private vararg val listeners: AndroidTestResultListener) : AndroidTestResultListener {
  val consoleText = StringBuilder()

  /**
   * In this stub the text goes only into consoleText, and just error output is shown, as a
   * notification; Android Studio's AndroidTestSuiteView prints it into its console view.
   */
  fun print(text: String, contentType: ConsoleViewContentType) {
    consoleText.append(text).append('\n')
    if (contentType == ConsoleViewContentType.ERROR_OUTPUT) Notification("Run", text, NotificationType.ERROR).notify(StandinHost.current?.project)
  }

  override fun onTestSuiteScheduled(device: AndroidDevice) = listeners.forEach { it.onTestSuiteScheduled(device) }

  override fun onTestSuiteStarted(device: AndroidDevice, testSuite: AndroidTestSuite) = listeners.forEach { it.onTestSuiteStarted(device, testSuite) }

  override fun onTestCaseStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) =
    listeners.forEach { it.onTestCaseStarted(device, testSuite, testCase) }

  override fun onTestStepStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) =
    listeners.forEach { it.onTestStepStarted(device, testSuite, testCase, testStep) }

  override fun onTestStepUpdated(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) =
    listeners.forEach { it.onTestStepUpdated(device, testSuite, testCase, testStep) }

  override fun onTestStepFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) =
    listeners.forEach { it.onTestStepFinished(device, testSuite, testCase, testStep) }

  override fun onTestCaseFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) =
    listeners.forEach { it.onTestCaseFinished(device, testSuite, testCase) }

  override fun onTestSuiteFinished(device: AndroidDevice, testSuite: AndroidTestSuite) = listeners.forEach { it.onTestSuiteFinished(device, testSuite) }
}
