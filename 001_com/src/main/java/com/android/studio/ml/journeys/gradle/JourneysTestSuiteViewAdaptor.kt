/*
 * Turns Gradle test events, and Journeys run events carried as Base64 protos inside test output,
 * into the suites, test cases and steps shown by an Android test suite view. Before-suite and
 * before-test calls record the parent links and suites. Output lines are scanned for tagged
 * protos, which are sent to per-event handlers. A RUN_STARTED event attaches a device to the
 * test's parent suite, starts the suite and case, and schedules one step per prompt. Later step
 * and turn events update the current step, and the after-test and after-suite calls finish them.
 * Every event is looked up by Gradle id through the shared maps, and nothing is reported for a
 * test until a device is found in its ancestry.
 */
package com.android.studio.ml.journeys.gradle

import com.android.ddmlib.IDevice
import com.android.sdklib.AndroidVersion
import com.android.tools.idea.log.LogWrapper
import com.android.tools.idea.testartifacts.instrumented.testsuite.adapter.convertIDeviceToAndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDeviceType
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuiteResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.idea.testartifacts.testsuite.temp.TestSuiteViewAdaptor
import com.android.tools.journeys.proto.JourneyRunEvent
import com.android.tools.journeys.proto.RunStarted
import com.android.tools.journeys.proto.Status
import com.android.tools.journeys.proto.Step
import com.android.tools.journeys.proto.StepFinished
import com.android.tools.journeys.proto.StepStarted
import com.android.tools.journeys.proto.TurnAdded
import com.android.utils.ILogger
import com.google.protobuf.Timestamp
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.OperationResult
import com.intellij.openapi.externalSystem.model.task.event.SkippedResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResult
import com.intellij.openapi.externalSystem.model.task.event.TestAssertionFailure
import com.intellij.openapi.externalSystem.model.task.event.TestFailure
import com.intellij.openapi.project.Project

import java.util.Base64

import org.jetbrains.android.sdk.AndroidSdkUtils
import org.jetbrains.plugins.gradle.execution.test.runner.events.TestEventXPPXmlView

/**
 * A [TestSuiteViewAdaptor] for "Journeys" Gradle tests that understands the
 * "Gradle Test Event" format for hierarchical calls.
 */
class JourneysTestSuiteViewAdaptor(
  private val runConfiguration: RunConfiguration
) : TestSuiteViewAdaptor {

  /**
   * Maps a child Gradle id to its parent id. getRootTestIdAndDevice walks it upward to find the
   * suite that owns a device.
   */
  val parentId = mutableMapOf<String, String>()
  /**
   * Keyed by the Gradle parent id of a test that sent RUN_STARTED. Whichever id has an entry here
   * counts as the root suite for everything below it.
   */
  val deviceMap = mutableMapOf<String, AndroidDevice>()
  /**
   * One suite model per Gradle suite id, created the first time the id is seen and reused
   * afterwards.
   */
  val testSuiteMap = mutableMapOf<String, AndroidTestSuite>()

  /**
   * Mutable progress for one test. currentStepIndex starts at -1 so the first STEP_STARTED makes
   * it 0. The builder gathers the turns of the running step, and testSteps is ordered by prompt
   * index.
   */
  private data class TestCaseState(
    val testCase: AndroidTestCase,
    var currentStepIndex: Int = -1,
    var currentStepProtoBuilder: Step.Builder? = null,
    var testSteps: MutableList<AndroidTestStep> = mutableListOf(),
    var currentStepModel: AndroidTestStep? = null
  )

  /**
   * Keyed by Gradle test id, and shared by the output handlers and onAfterTest.
   */
  private val testCaseStateMap = mutableMapOf<String, TestCaseState>()

  override fun onBeforeSuite(
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    executionConsole: AndroidTestSuiteView
  ) {
    // Top-level suites have an empty parent, so no link is stored for them and the upward walk
    // stops there.
    if (testIdentifier.parentId != "") {
      parentId[testIdentifier.id] = testIdentifier.parentId
    }
    // testCaseCount starts at 0 and is raised once for each RUN_STARTED seen under this suite.
    testSuiteMap.computeIfAbsent(testIdentifier.id) {
      AndroidTestSuite(it, testIdentifier.name, 0, null, runConfiguration = runConfiguration)
    }
  }

  override fun onBeforeTest(
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    executionConsole: AndroidTestSuiteView
  ) {
    // The link is stored even when the parent is empty; the walk then ends on the empty id because
    // it has no device.
    parentId[testIdentifier.id] = testIdentifier.parentId
  }

  override fun onAfterTest(
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    result: OperationResult,
    executionConsole: AndroidTestSuiteView
  ) {
    // If no ancestor has a device, meaning no RUN_STARTED arrived, the test's end is ignored and
    // no result is recorded.
    val rootTestIdAndDevice = getRootTestIdAndDevice(testIdentifier.id) ?: return
    val (rootTestSuiteId, device) = rootTestIdAndDevice
    val rootTestSuite = testSuiteMap[rootTestSuiteId] ?: return
    // A test that never had a case state still gets one here when an ancestor owns a device.
    val testCase = fetchOrCreateTestCaseState(testIdentifier).testCase
    val testCaseResult = mapOperationResultToTestCaseResult(result)
    // The test's result is set first because the steps below reuse testCaseResult.
    applyResultToTestCase(testCase, result, testCaseResult)

    // Mark the current step (if it is present) as finished.
    testCaseStateMap[testIdentifier.id]?.currentStepModel?.let { step ->
      if (!step.result.isTerminalState) {
        // The step that was running takes on the whole test's result; for example, a failed test
        // marks its running step FAILED.
        step.result = testCaseResult
        executionConsole.onTestStepFinished(device, rootTestSuite, testCase, step)
      }
    }

    // Mark all pending steps as skipped.
    val testCaseState = testCaseStateMap[testIdentifier.id] ?: return
    // Prompts that never got past SCHEDULED become SKIPPED. With three prompts where the second
    // was running, the second takes the test result and the third is skipped.
    testCaseState.testSteps.forEach { testStep ->
      if (!testStep.result.isTerminalState) {
        testStep.result = AndroidTestCaseResult.SKIPPED
        executionConsole.onTestStepFinished(device, rootTestSuite, testCaseState.testCase, testStep)
      }
    }

    // The case is reported finished only after all of its steps have been closed.
    executionConsole.onTestCaseFinished(device, rootTestSuite, testCase)
  }

  override fun onAfterSuite(
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    result: OperationResult,
    executionConsole: AndroidTestSuiteView
  ) {
    val rootTestIdAndDevice = getRootTestIdAndDevice(testIdentifier.id) ?: return
    val (rootTestId, device) = rootTestIdAndDevice
    // Only the suite that owns the device reports a finish; nested suites return here.
    if (rootTestId != testIdentifier.id) {
      return
    }
    val rootTestSuite = testSuiteMap[rootTestId] ?: return
    applyResultToTestSuite(rootTestSuite, result)
    executionConsole.onTestSuiteFinished(device, rootTestSuite)
  }

  override fun onOutput(
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    output: String,
    contentType: TestSuiteViewAdaptor.OutputContentType,
    executionConsole: AndroidTestSuiteView
  ) {
    // One chunk of output can hold several lines, and each line is classified on its own.
    output.lineSequence().forEach { line ->
      if (containsJourneysArtifact(line)) {
        processJourneyArtifact(line, testIdentifier, executionConsole)
      }
      else if (!line.isBlank()) {
        // Plain lines go to the test's logcat once the test has a case state; otherwise they are
        // printed to the console with a type matching the stream.
        val testCase = testCaseStateMap[testIdentifier.id]?.testCase
        if (testCase != null) {
          testCase.logcat += "$line\n"
        }
        else {
          executionConsole.print(
            line,
            when (contentType) {
              TestSuiteViewAdaptor.OutputContentType.STD_OUT -> ConsoleViewContentType.NORMAL_OUTPUT
              TestSuiteViewAdaptor.OutputContentType.STD_ERR -> ConsoleViewContentType.ERROR_OUTPUT
            }
          )
        }
      }
    }
  }

  private fun containsJourneysArtifact(line: String): Boolean {
    return line.contains("<JOURNEYS_TEST_ARTIFACT>")
  }

  private fun processJourneyArtifact(
    line: String,
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    executionConsole: AndroidTestSuiteView
  ) {
    // A marked line without a complete ENCODED_PROTO tag pair is dropped without logging.
    val encodedEventString = getContentBetweenTags("ENCODED_PROTO", line) ?: return

    try {
      val journeyRunEvent = decodeJourneyRunEvent(encodedEventString)

      when (journeyRunEvent.eventPayloadCase) {
        JourneyRunEvent.EventPayloadCase.RUN_STARTED -> {
          onRunStarted(journeyRunEvent.runStarted, testIdentifier, executionConsole)
        }

        JourneyRunEvent.EventPayloadCase.TURN_ADDED -> {
          // Turn and step events need an existing case state, which RUN_STARTED or onAfterTest
          // creates, and a device in the ancestry; otherwise they are dropped.
          val testCaseState = testCaseStateMap[testIdentifier.id] ?: return
          val rootTestIdAndDevice = getRootTestIdAndDevice(testIdentifier.id) ?: return
          val (rootTestSuiteId, device) = rootTestIdAndDevice
          val rootTestSuite = testSuiteMap[rootTestSuiteId] ?: return
          onTurnAdded(
            journeyRunEvent.turnAdded,
            testCaseState,
            device,
            rootTestSuite,
            executionConsole
          )
        }

        JourneyRunEvent.EventPayloadCase.STEP_STARTED -> {
          val testCaseState = testCaseStateMap[testIdentifier.id] ?: return
          val rootTestIdAndDevice = getRootTestIdAndDevice(testIdentifier.id) ?: return
          val (rootTestSuiteId, device) = rootTestIdAndDevice
          val rootTestSuite = testSuiteMap[rootTestSuiteId] ?: return
          onStepStarted(
            journeyRunEvent.stepStarted,
            testIdentifier.id,
            testCaseState,
            device,
            rootTestSuite,
            executionConsole
          )
        }

        JourneyRunEvent.EventPayloadCase.STEP_FINISHED -> {
          val testCaseState = testCaseStateMap[testIdentifier.id] ?: return
          val rootTestIdAndDevice = getRootTestIdAndDevice(testIdentifier.id) ?: return
          val (rootTestSuiteId, device) = rootTestIdAndDevice
          val rootTestSuite = testSuiteMap[rootTestSuiteId] ?: return
          onStepFinished(
            journeyRunEvent.stepFinished,
            testCaseState,
            device,
            rootTestSuite,
            executionConsole
          )
        }

        JourneyRunEvent.EventPayloadCase.RUN_FINISHED -> {
          // Handle when RUN_FINISHED event.
          // So far we do nothing when the event received.
        }

        else -> {
          // PAYLOAD_NOT_SET and any case without a branch here are logged and then ignored.
          LOGGER.warning("Received an unknown or empty event type: ${journeyRunEvent.eventPayloadCase}")
        }
      }
    } catch (e: Exception) {
      // This catches any error during base64 decoding or proto parsing.
      LOGGER.warning("Failed to decode proto: ${e.message}")
    }
  }

  // Helper to extract text between custom tags.
  private fun getContentBetweenTags(tag: String, text: String): String? {
    // The match is non-greedy, so only the first tag pair on the line is taken.
    val pattern = "<$tag>(.*?)</$tag>".toRegex()
    return pattern.find(text)?.groupValues?.get(1)
  }

  private fun onRunStarted(
    runStarted: RunStarted,
    testIdentifier: TestSuiteViewAdaptor.TestIdentifier,
    executionConsole: AndroidTestSuiteView
  ) {
    // Without a deviceId entry the whole run start is dropped and no case or steps are created.
    val deviceId = runStarted.initialization.metadataMap["deviceId"] ?: return
    // The device is keyed by the parent suite id and loaded only once per suite, so later tests in
    // the same suite reuse it.
    val device = deviceMap.computeIfAbsent(testIdentifier.parentId) {
      loadAndroidDevice(runConfiguration.project, deviceId)
    }
    val testSuite = testSuiteMap[testIdentifier.parentId] ?: return
    testSuite.testCaseCount += 1
    // Scheduled and started are sent on every RUN_STARTED, including for a second test in the same
    // suite.
    executionConsole.onTestSuiteScheduled(device)
    executionConsole.onTestSuiteStarted(device, testSuite)
    val testCase = fetchOrCreateTestCaseState(testIdentifier).testCase
    executionConsole.onTestCaseStarted(device, testSuite, testCase)
    // Schedule all prompts.
    runStarted.initialization.promptsList.forEachIndexed { index, prompt ->
      onStepScheduled(index, prompt, testIdentifier.id, testCase, device, testSuite, executionConsole)
    }
  }

  /**
   * invokeAndWait blocks the caller until the device lookup finishes on the UI thread. If the
   * bridge is missing, no serial matches, or the conversion returns null, a minimal device is
   * built from the serial instead.
   */
  internal fun loadAndroidDevice(project: Project, deviceSerial: String): AndroidDevice {
    // The debug bridge is queried on the EDT.
    var iDevice: IDevice? = null
    ApplicationManager.getApplication().invokeAndWait({
      val debugBridge = AndroidSdkUtils.getDebugBridge(project)
      iDevice = debugBridge?.devices?.firstOrNull { it.serialNumber == deviceSerial }
    }, ModalityState.defaultModalityState())
    iDevice?.let {
      convertIDeviceToAndroidDevice(it)?.let { androidDevice ->
        return androidDevice
      }
    }
    // A serial beginning with "emulator" is treated as a local emulator; any other serial is
    // treated as a physical device.
    val type = if (deviceSerial.startsWith("emulator"))
      AndroidDeviceType.LOCAL_EMULATOR
    else
      AndroidDeviceType.LOCAL_PHYSICAL_DEVICE
    return AndroidDevice(deviceSerial, deviceSerial, "", type, AndroidVersion.DEFAULT)
  }

  private fun onStepScheduled(
    promptIndex: Int,
    prompt: String,
    gradleTestId: String,
    androidTestCase: AndroidTestCase,
    device: AndroidDevice,
    rootTestSuite: AndroidTestSuite,
    testSuiteView: AndroidTestSuiteView
  ) {
    // Asking for an index that already has a step returns the existing one, so scheduling twice
    // does not duplicate steps.
    val testStep = fetchOrCreateTestStep(gradleTestId, promptIndex, prompt, AndroidTestCaseResult.SCHEDULED) ?: return
    testSuiteView.onTestStepStarted(device, rootTestSuite,  androidTestCase, testStep)
  }

  private fun onStepStarted(
    stepStarted: StepStarted,
    gradleTestId: String,
    testCaseState: TestCaseState,
    device: AndroidDevice,
    rootTestSuite: AndroidTestSuite,
    testSuiteView: AndroidTestSuiteView
  ) {
    // Steps are matched to prompts by order of arrival, not by text; for example, the third
    // STEP_STARTED gives index 2, and so step id "<case id>.2".
    testCaseState.currentStepIndex += 1
    val prompt = stepStarted.initialization.promptText

    // When the step was already scheduled, this prompt text is ignored and the existing step is
    // reused. Its result stays SCHEDULED until the next line sets it.
    val testStep = fetchOrCreateTestStep(gradleTestId, testCaseState.currentStepIndex, prompt, AndroidTestCaseResult.IN_PROGRESS) ?: return
    testStep.result = AndroidTestCaseResult.IN_PROGRESS
    testCaseState.currentStepModel = testStep
    // A fresh builder per step means turns never carry over from the previous step.
    testCaseState.currentStepProtoBuilder = Step.newBuilder()
      .setInitialization(stepStarted.initialization)

    testSuiteView.onTestStepStarted(device, rootTestSuite, testCaseState.testCase, testStep)
  }

  private fun onTurnAdded(
    turnAdded: TurnAdded,
    testCaseState: TestCaseState,
    device: AndroidDevice,
    rootTestSuite: AndroidTestSuite,
    testSuiteView: AndroidTestSuiteView
  ) {
    // A turn that arrives before any STEP_STARTED has no step to attach to and is dropped.
    val testStep = testCaseState.currentStepModel ?: return
    val currentStepProtoBuilder = testCaseState.currentStepProtoBuilder ?: return
    val updatedStepResult = currentStepProtoBuilder.addTurns(turnAdded.turn)
    testCaseState.currentStepProtoBuilder = updatedStepResult

    // The full accumulated Step proto is encoded again on every turn, so the artifact always holds
    // all turns so far.
    val encodedStepResult = Base64.getEncoder()
      .encodeToString(updatedStepResult.build().toByteArray())
    testStep.additionalTestArtifacts["Journeys.Step"] = encodedStepResult

    testSuiteView.onTestStepUpdated(device, rootTestSuite, testCaseState.testCase, testStep)
  }

  private fun onStepFinished(
    stepFinished: StepFinished,
    testCaseState: TestCaseState,
    device: AndroidDevice,
    rootTestSuite: AndroidTestSuite,
    testSuiteView: AndroidTestSuiteView
  ) {
    val testStep = testCaseState.currentStepModel ?: return
    // Any status other than the three listed counts as FAILED.
    val result = when (stepFinished.completion.result.status) {
      Status.SUCCEEDED -> AndroidTestCaseResult.PASSED
      Status.FAILED -> AndroidTestCaseResult.FAILED
      Status.IN_PROGRESS -> AndroidTestCaseResult.IN_PROGRESS
      else -> AndroidTestCaseResult.FAILED
    }

    testStep.result = result
    // The start time comes from the initialization saved at STEP_STARTED, and the end time from
    // the completion.
    testCaseState.currentStepProtoBuilder?.let { builder ->
      val startTimestamp: Timestamp = builder.initialization.startTimestamp
      testStep.startTimestampMillis = startTimestamp.toMillis()
    }
    stepFinished.completion.endTimestamp.let {
      testStep.endTimestampMillis = it.toMillis()
    }

    testSuiteView.onTestStepFinished(device, rootTestSuite, testCaseState.testCase, testStep)
  }

  /**
   * Invalid Base64 or invalid proto bytes throw here, and processJourneyArtifact catches and logs
   * both.
   */
  private fun decodeJourneyRunEvent(base64String: String): JourneyRunEvent {
    // Decode the Base64 string.
    val decodedBytes: ByteArray = Base64.getDecoder().decode(base64String)
    // Deserialize the bytes back into a proto object.
    return JourneyRunEvent.parseFrom(decodedBytes)
  }

  private fun fetchOrCreateTestCaseState(testIdentifier: TestSuiteViewAdaptor.TestIdentifier): TestCaseState {
    // Both the case id and its display name come from the Gradle name, while the state itself is
    // keyed by Gradle id.
    return testCaseStateMap.computeIfAbsent(testIdentifier.id) {
      val testId = testIdentifier.name
      val testCase = AndroidTestCase(testId, testIdentifier.name, "", "", AndroidTestCaseResult.IN_PROGRESS)
      TestCaseState(testCase = testCase)
    }
  }

  private fun fetchOrCreateTestStep(
    gradleTestId: String,
    stepIndex: Int,
    prompt: String,
    result: AndroidTestCaseResult
  ): AndroidTestStep? {
    // Steps must be created in index order. add throws if stepIndex is greater than the list size,
    // and the catch in processJourneyArtifact logs that.
    val testCaseState = testCaseStateMap[gradleTestId] ?: return null
    if (testCaseState.testSteps.getOrNull(stepIndex) != null) {
      return testCaseState.testSteps[stepIndex]
    }
    // For example, case id "testLogin" and index 0 give "testLogin.0".
    val testStepId = "${testCaseState.testCase.id}.$stepIndex"
    val step = AndroidTestStep(testStepId, stepIndex, prompt, result)
    testCaseState.testSteps.add(stepIndex, step)
    return step
  }

  /**
   * Walks up from the test until an id with a device is found. For example, test T with parent S,
   * where S has a device, gives (S, device).
   */
  private fun getRootTestIdAndDevice(testId: String): Pair<String, AndroidDevice>? {
    var rootTestId = testId
    var device = deviceMap[rootTestId]

    while (device == null && rootTestId != "") {
      // A missing parent becomes the empty id, which has no device, so the loop ends and null is
      // returned.
      rootTestId = parentId[rootTestId] ?: ""
      device = deviceMap[rootTestId]
    }
    return if (device != null) rootTestId to device else null
  }

  private fun applyResultToTestCase(
    testCase: AndroidTestCase,
    result: OperationResult,
    testCaseResult: AndroidTestCaseResult
  ) {
    // The start and end times come from Gradle's result, not from the Journeys protos.
    testCase.startTimestampMillis = result.startTime
    testCase.endTimestampMillis = result.endTime
    testCase.result = testCaseResult

    // Only the first failure is used. A test failure gives its stack trace, and any other failure
    // gives its message; a missing value or an empty failure list gives "".
    if (result is FailureResult) {
      val failure = result.failures.firstOrNull()
      testCase.errorStackTrace = when (failure) {
        is TestAssertionFailure, is TestFailure -> (failure as TestFailure).stackTrace ?: ""
        else -> failure?.message ?: ""
      }
    }
  }

  /**
   * A skipped Gradle test is shown as CANCELLED, and any unknown result type as FAILED.
   */
  private fun mapOperationResultToTestCaseResult(result: OperationResult): AndroidTestCaseResult {
    return when (result) {
      is SuccessResult -> AndroidTestCaseResult.PASSED
      is SkippedResult -> AndroidTestCaseResult.CANCELLED
      is FailureResult -> AndroidTestCaseResult.FAILED
      else -> {
        LOGGER.warning("Unhandled test result: $result")
        AndroidTestCaseResult.FAILED
      }
    }
  }

  private fun applyResultToTestSuite(testSuite: AndroidTestSuite, result: OperationResult) {
    // Applies the same mapping as for test cases, but to the suite result type.
    when (result) {
      is SuccessResult -> testSuite.result = AndroidTestSuiteResult.PASSED
      is SkippedResult -> testSuite.result = AndroidTestSuiteResult.CANCELLED
      is FailureResult -> testSuite.result = AndroidTestSuiteResult.FAILED
      else -> {
        LOGGER.warning("Unhandled test result: $result")
        testSuite.result = AndroidTestSuiteResult.FAILED
      }
    }
  }

  private fun Timestamp.toMillis(): Long {
    // For example, 2 seconds and 500_000_000 nanos give 2500 ms; any part smaller than a
    // millisecond is dropped by integer division.
    return seconds * 1000 + nanos / 1_000_000
  }

  /**
   * Hands the XML event to the interface's default handling, which presumably dispatches to the
   * callbacks above.
   */
  override fun processEvent(xml: TestEventXPPXmlView, executionConsole: AndroidTestSuiteView) {
    super.processEvent(xml, executionConsole)
  }

  companion object {
    /**
     * Warnings about unknown events, failed decodes and unhandled results go to this shared
     * logger.
     */
    val LOGGER: ILogger = LogWrapper(JourneysTestSuiteViewAdaptor::class.java)
  }
}
