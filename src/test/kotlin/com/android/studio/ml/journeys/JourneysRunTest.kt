/*
 * Exercises running a journey XML file end to end: it opens the file in the journeys editor,
 * presses run, and watches each action's status move from scheduled through loading to passed,
 * each with a screenshot. The journeyFile helper writes a manifest and the journey into the host
 * project so the file sits inside the module app. A journey outside that module produces a
 * notification instead of a run. Other tests call GradleJourneysRunToken directly on an edited
 * view model, and feed JourneysTestSuiteViewAdaptor raw encoded output lines to check which step
 * events reach a result listener.
 */
package com.android.studio.ml.journeys

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.journeys.gradle.JourneysTestSuiteViewAdaptor
import com.android.studio.ml.journeys.run.GradleJourneysRunToken
import com.android.studio.ml.waitFor
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.idea.testartifacts.testsuite.temp.TestSuiteViewAdaptor.OutputContentType
import com.android.tools.idea.testartifacts.testsuite.temp.TestSuiteViewAdaptor.TestIdentifier
import com.android.tools.journeys.proto.JourneyRunEvent
import com.android.tools.journeys.proto.RunInitialization
import com.android.tools.journeys.proto.RunStarted
import com.android.tools.journeys.proto.StepInitialization
import com.android.tools.journeys.proto.StepStarted
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.TestFailure
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.Base64
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jetbrains.plugins.gradle.service.execution.GradleRunConfiguration

class JourneysRunTest {
  /**
   * Three actions, so every status list below has three entries until one is removed. The third
   * test loads this same text into a view model while the file on disk keeps all three actions.
   */
  private val journey =
    "<journey>\n  <name>Login</name>\n  <description>Signs in</description>\n  <actions>\n    <action>Tap on Sign in</action>\n" +
      "    <action>Type the password</action>\n    <action>Verify that Home shows</action>\n  </actions>\n</journey>\n"

  /** A journey file in the project's Android module `app`. */
  private fun ModelTestHost.journeyFile(path: String = "app/src/androidTest/journeys/login.journey.xml"): VirtualFile {
    // Gives the app folder a manifest before the journey is written, since the tests expect
    // journeys under app to belong to a module. The same text is rewritten on every call, so a
    // second call in one host does no harm.
    File(host.projectDir.toFile(), "app/src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }.writeText("<manifest package=\"com.example\"/>\n")
    val file = File(host.projectDir.toFile(), path).apply { parentFile.mkdirs() }.apply { writeText(journey) }
    // findFileByIoFile returns null for a file the virtual file system cannot find, and the !!
    // turns that into an immediate test failure.
    return LocalFileSystem.getInstance().findFileByIoFile(file)!!
  }

  /**
   * One status per action in list order, read fresh on each call, so waitFor can poll it until the
   * expected list appears.
   */
  private fun JourneysEditorViewModel.statuses() = actionValueList.map { it.testStatus.value }

  @Test
  fun `the run button runs the journey on the device, each action passes with a thumbnail, a journey outside a module notifies`() =
    ModelTestHost().use { test ->
      val file = test.journeyFile()
      // Picks the first registered editor provider that accepts the file; the assertIs below
      // requires it to be the journeys editor.
      val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.first { it.accept(test.host.project, file) }
      lateinit var editor: JourneysFileEditor
      // Editor creation and runOnDevice run on the Swing event thread, and invokeAndWait blocks
      // until they finish, so editor is set before it is read below.
      SwingUtilities.invokeAndWait {
        editor = assertIs<JourneysFileEditor>(provider.createEditor(test.host.project, file))
        editor.runOnDevice()
      }
      val model = editor.model
      // isRunning is already true when runOnDevice returns, before any action has started.
      assertTrue(model.isRunning.value)
      // The first action shows LOADING while the other two are still SCHEDULED, so actions are
      // expected to run one at a time in list order.
      waitFor("the first action to start") { model.statuses() == listOf(TestStatus.LOADING, TestStatus.SCHEDULED, TestStatus.SCHEDULED) }
      waitFor("the run's end") { !model.isRunning.value }
      assertEquals(List(3) { TestStatus.PASSED }, model.statuses())
      // single() fails unless each action got exactly one artifact, and the screenshot path must
      // name an existing file.
      model.actionValueList.forEach { action -> assertTrue(File(action.artifacts.single().screenshotImage!!).isFile) }

      val notifications = mutableListOf<Notification>()
      // Subscribes before the second run so its notification is not missed; the host's disposable
      // ends the subscription when the host closes.
      test.host.project.messageBus.connect(test.host.disposable).subscribe(Notifications.TOPIC, Notifications { notifications += it })
      // A path at the project root, outside app, so no module holds the file and the run is
      // refused with the unavailable message.
      val outside = test.journeyFile("outside.journey.xml")
      SwingUtilities.invokeAndWait { (provider.createEditor(test.host.project, outside) as JourneysFileEditor).runOnDevice() }
      waitFor("the notification") { notifications.isNotEmpty() }
      assertEquals(JourneysBundle.message("journeys.editor.run.unavailable"), notifications.single().content)
    }

  @Test
  fun `the run button with no device shows Gradle's error`() {
    // An empty device list set before the host starts. The finally block clears the property so
    // later tests see the usual devices again.
    System.setProperty("standin.devices", "")
    try {
      ModelTestHost().use { test ->
        val file = test.journeyFile()
        val notifications = mutableListOf<Notification>()
        test.host.project.messageBus.connect(test.host.disposable).subscribe(Notifications.TOPIC, Notifications { notifications += it })
        val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.first { it.accept(test.host.project, file) }
        SwingUtilities.invokeAndWait { (provider.createEditor(test.host.project, file) as JourneysFileEditor).runOnDevice() }
        waitFor("the notification") { notifications.isNotEmpty() }
        // The notification carries Gradle's failure text unchanged, including the task path.
        assertEquals("Execution failed for task ':app:connectedAndroidTest': No connected devices!", notifications.single().content)
      }
    } finally {
      System.clearProperty("standin.devices")
    }
  }

  @Test
  fun `an action edited or removed since the run started gets no result, the others do`() =
    ModelTestHost().use { test ->
      val file = test.journeyFile()
      // Dispatchers.Unconfined starts the model's coroutines on the calling thread without
      // dispatching, so the edits below take effect immediately.
      val model = JourneysEditorViewModel(CoroutineScope(Dispatchers.Unconfined)).apply { load(journey) }
      // Changes the second action's text so it no longer matches what the file on disk says for
      // that action.
      model.actionValueList[1].textState.setTextAndPlaceCursorAtEnd("Type the PIN")
      // Removes the third action, so the model now holds two actions while the file still lists
      // three.
      model.actionValueList.removeAt(2)
      // The asserts follow straight after this call, so the run is expected to have finished by
      // the time it returns. The module is looked up from the file's place under app.
      GradleJourneysRunToken.run(file, ModuleUtilCore.findModuleForFile(file, test.host.project)!!, model)
      // Only the unchanged first action gets PASSED. The edited second stays NONE, and the removed
      // third has no entry at all.
      assertEquals(listOf(TestStatus.PASSED, TestStatus.NONE), model.statuses())
      assertEquals(1, model.actionValueList[0].artifacts.size)
      assertTrue(model.actionValueList[1].artifacts.isEmpty())
    }

  @Test
  fun `the adaptor skips the steps still open at the test's end, and ignores a run without a device id`() =
    ModelTestHost().use { test ->
      val events = mutableListOf<String>()
      // Records each step event as its name and result, so the order of scheduling, start and
      // finish can be compared as plain strings.
      val recorder =
        object : AndroidTestResultListener {
          override fun onTestStepStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) {
            events += "${testStep.name} ${testStep.result}"
          }

          override fun onTestStepFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase, testStep: AndroidTestStep) {
            events += "${testStep.name} ${testStep.result}"
          }
        }
      val view = AndroidTestSuiteView(recorder)
      // Serializes the event, encodes it in Base64, and wraps it in the marker tags the adaptor
      // reads from test output.
      fun line(event: JourneyRunEvent) = "<JOURNEYS_TEST_ARTIFACT><ENCODED_PROTO>${Base64.getEncoder().encodeToString(event.toByteArray())}</ENCODED_PROTO></JOURNEYS_TEST_ARTIFACT>"
      // A run-start event with two prompts, A and B, plus the given metadata; the tests below vary
      // only the metadata.
      fun runStarted(metadata: Map<String, String>) =
        line(JourneyRunEvent.newBuilder().setRunStarted(RunStarted.newBuilder().setInitialization(RunInitialization.newBuilder().putAllMetadata(metadata).addAllPrompts(listOf("A", "B")))).build())
      val adaptor = JourneysTestSuiteViewAdaptor(GradleRunConfiguration(test.host.project, "j", "/p", ":app:connectedAndroidTest"))
      val suite = TestIdentifier("1", "", "suite")
      // The suite is announced first so the tests below can name it, id 1, as their parent.
      adaptor.onBeforeSuite(suite, view)

      val unknown = TestIdentifier("2", "1", "no-device.journey.xml")
      adaptor.onBeforeTest(unknown, view)
      // No deviceId in the metadata, so nothing reaches the listener, even after the failing end
      // below.
      adaptor.onOutput(unknown, runStarted(emptyMap()), OutputContentType.STD_OUT, view)
      adaptor.onAfterTest(unknown, FailureResult(0, 1, listOf(TestFailure("boom", "trace"))), view)
      assertEquals(emptyList(), events)

      val journey = TestIdentifier("3", "1", "login.journey.xml")
      adaptor.onBeforeTest(journey, view)
      // A plain text line after the encoded event is ordinary log output and adds no step event.
      adaptor.onOutput(journey, runStarted(mapOf("deviceId" to "emulator-5554")) + "\nlogged", OutputContentType.STD_OUT, view)
      // Starts only step A; B stays scheduled and is never started.
      adaptor.onOutput(journey, line(JourneyRunEvent.newBuilder().setStepStarted(StepStarted.newBuilder().setInitialization(StepInitialization.newBuilder().setPromptText("A"))).build()), OutputContentType.STD_OUT, view)
      // On failure, the started step A ends FAILED and the never-started B ends SKIPPED, which
      // gives the five events in the order asserted next.
      adaptor.onAfterTest(journey, FailureResult(0, 1, listOf(TestFailure("boom", "trace"))), view)
      assertEquals(listOf("A SCHEDULED", "B SCHEDULED", "A IN_PROGRESS", "A FAILED", "B SKIPPED"), events)
    }
}
