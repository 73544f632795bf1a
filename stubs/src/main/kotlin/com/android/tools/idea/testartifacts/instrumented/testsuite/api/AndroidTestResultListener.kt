// Stand-in for the Android IDE's instrumented test results listener (com.android.tools.idea.testartifacts.
// instrumented.testsuite.api.AndroidTestResultListener): the events of a test run on a device.
package com.android.tools.idea.testartifacts.instrumented.testsuite.api

import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite

interface AndroidTestResultListener {
  fun onTestSuiteScheduled(device: AndroidDevice) {}

  fun onTestSuiteStarted(device: AndroidDevice, testSuite: AndroidTestSuite) {}

  fun onTestCaseStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {}

  fun onTestStepStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) {}

  fun onTestStepUpdated(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) {}

  fun onTestStepFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) {}

  fun onTestCaseFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {}

  fun onTestSuiteFinished(device: AndroidDevice, testSuite: AndroidTestSuite) {}
}
