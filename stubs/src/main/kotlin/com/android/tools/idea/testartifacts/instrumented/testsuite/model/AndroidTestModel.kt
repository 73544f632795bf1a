// Stand-in for the Android IDE's instrumented test results model (com.android.tools.idea.testartifacts.
// instrumented.testsuite.model): the device a suite runs on, the suite, its test cases and a case's steps,
// with their results.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

import com.android.sdklib.AndroidVersion
import com.intellij.execution.configurations.RunConfiguration

enum class AndroidDeviceType {
  LOCAL_EMULATOR,
  LOCAL_PHYSICAL_DEVICE,
}

data class AndroidDevice(val id: String, val deviceName: String, val avdName: String, val deviceType: AndroidDeviceType, val version: AndroidVersion)

enum class AndroidTestCaseResult(val isTerminalState: Boolean) {
  PASSED(true),
  FAILED(true),
  SKIPPED(true),
  IN_PROGRESS(false),
  CANCELLED(true),
  SCHEDULED(false),
}

enum class AndroidTestSuiteResult {
  PASSED,
  FAILED,
  CANCELLED,
}

class AndroidTestSuite(
  val id: String,
  val name: String,
  var testCaseCount: Int,
  var result: AndroidTestSuiteResult? = null,
  val runConfiguration: RunConfiguration? = null,
)

class AndroidTestCase(val id: String, val methodName: String, val className: String, val packageName: String, var result: AndroidTestCaseResult) {
  var logcat: String = ""
  var errorStackTrace: String = ""
  var startTimestampMillis: Long? = null
  var endTimestampMillis: Long? = null
}

/** A step of a test case, such as one action of a journey, with the artifacts the run left for it. */
class AndroidTestStep(val id: String, val index: Int, val name: String, var result: AndroidTestCaseResult) {
  val additionalTestArtifacts: MutableMap<String, String> = mutableMapOf()
  var startTimestampMillis: Long? = null
  var endTimestampMillis: Long? = null
}
