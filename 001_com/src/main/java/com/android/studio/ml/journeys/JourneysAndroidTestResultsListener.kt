package com.android.studio.ml.journeys

import com.android.annotations.concurrency.UiThread
import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.launch

/**
 * A listener for ATF test results, specifically for when test runs are launched from the Journeys
 * editor. It maps the test results to the corresponding actions in Journeys and updates the status
 * of the run as the test runs progress along with the artifacts for each action.
 *
 * @param file The [VirtualFile] of the journey that was run.
 * @param model The associated [JourneysEditorViewModel] for the [file] editor.
 * @param token The [JourneysRunToken] that is launching this run.
 * @param module The [Module] in which the journey runs.
 */
internal class JourneysAndroidTestResultsListener(
  private val file: VirtualFile,
  private val model: JourneysEditorViewModel,
  private val token: JourneysRunToken<AndroidProjectSystem>,
  private val module: Module,
) : AndroidTestResultListener {

  override fun onTestStepStarted(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase,
    testStep: AndroidTestStep,
  ) {
    // Only handle the test runs started via the Journeys editor.
    if (!isApplicableTest(testSuite, testCase)) return

    // Launch the following logic in a coroutine that
    // launches on the UiThread regardless of the dispatcher being used.
    model.viewModelEdtScope.launch {
      // Validate that the action index and the prompt line up.
      if (!validateTestStep(testStep)) return@launch

      // Only SCHEDULED and IN_PROGRESS are expected at step start; final results arrive through
      // onTestStepFinished.
      when (testStep.result) {
        AndroidTestCaseResult.SCHEDULED -> model.onTestScheduled(testStep.index)
        AndroidTestCaseResult.IN_PROGRESS -> model.onTestStarted(testStep.index)
        else -> Logger.getInstance(JourneysAndroidTestResultsListener::class.java).warn("Unexpected test step result: ${testStep.result}")
      }
    }
  }

  /**
   * Artifacts are parsed on the calling thread before the hop, so the EDT coroutine only updates
   * the model.
   */
  override fun onTestStepFinished(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase,
    testStep: AndroidTestStep,
  ) {
    // Only handle the test runs started via the Journeys editor.
    if (!isApplicableTest(testSuite, testCase)) return

    // Parse the additional artifacts for the final result.
    val artifacts = JourneyActionArtifacts.parseFromAdditionalTestArtifacts(module.project, testStep.additionalTestArtifacts)

    // Launch the following logic in a coroutine that
    // launches on the UiThread regardless of the dispatcher being used.
    model.viewModelEdtScope.launch {
      // Validate that the action index and the prompt line up.
      if (!validateTestStep(testStep)) return@launch

      model.onTestFinished(
        actionIndex = testStep.index,
        status = testStep.result.toTestStatus(),
        artifacts = artifacts,
      )
    }
  }

  /**
   * A result is handled only when its suite came from a run configuration for this journey file
   * and module, and the test method maps to this journey; a suite without a run configuration is
   * ignored.
   */
  private fun isApplicableTest(testSuite: AndroidTestSuite, testCase: AndroidTestCase): Boolean {
    val runConfiguration = testSuite.runConfiguration ?: return false
    if (!token.isRunConfigurationThatRunsJourneyFile(runConfiguration, file, module)) {
      return false
    }
    return token.isRelativePathForJourneyTest(file, module, testCase.methodName)
  }

  /**
   * Reads the view model's action list, so it must run inside the EDT scope after the hop, not on
   * the listener's calling thread.
   */
  @UiThread
  private fun validateTestStep(testStep: AndroidTestStep): Boolean {
    // Test step index is the position of the action in the journey; an index past the end of the
    // current action list drops the update instead of throwing.
    val prompt = model.actionValueList.getOrNull(testStep.index)
    if (prompt == null) {
      Logger.getInstance(JourneysAndroidTestResultsListener::class.java).warn("No prompt found at index: ${testStep.index}")
      return false
    }

    // The prompt text must still equal the step name, so an edited or reordered journey does not
    // attach results to the wrong action.
    if (prompt.textState.text != testStep.name) {
      Logger.getInstance(JourneysAndroidTestResultsListener::class.java)
        .warn("Prompt at index ${testStep.index} does not match test step name")
      return false
    }
    return true
  }

  /**
   * Exhaustive over every result, so a newly added result fails compilation here until it is
   * mapped.
   */
  private fun AndroidTestCaseResult.toTestStatus() =
    when (this) {
      AndroidTestCaseResult.PASSED -> TestStatus.PASSED
      AndroidTestCaseResult.FAILED -> TestStatus.FAILED
      AndroidTestCaseResult.SKIPPED -> TestStatus.SKIPPED
      AndroidTestCaseResult.IN_PROGRESS -> TestStatus.LOADING
      AndroidTestCaseResult.CANCELLED -> TestStatus.CANCELLED
      AndroidTestCaseResult.SCHEDULED -> TestStatus.SCHEDULED
    }
}
