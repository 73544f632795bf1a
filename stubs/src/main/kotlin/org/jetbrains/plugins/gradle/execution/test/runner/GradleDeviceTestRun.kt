// Stand-in for a Gradle run of a connected-device test task with the journeys test runtime on the device, as the
// Gradle plug-in's test runner hands its events on (org.jetbrains.plugins.gradle.execution.test.runner). No
// Gradle or device runs: the journey file that `--tests PATH` names (under the configuration's project folder)
// "runs" on the first device of the device provisioner stand-in (with none, the run fails with Gradle's error on its
// output). It gives the adaptor the Gradle test events of a suite per device and a test per journey, and the test
// prints the runtime's events as encoded lines: the run's start (deviceId, actions), then per action its start, a
// turn with a placeholder screenshot drawn from the action's text (under the folder's build/outputs), and its end as
// succeeded.
package org.jetbrains.plugins.gradle.execution.test.runner

import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.idea.testartifacts.testsuite.temp.TestSuiteViewAdaptor
import com.android.tools.journeys.proto.JourneyRunEvent
import com.android.tools.journeys.proto.RunFinished
import com.android.tools.journeys.proto.RunInitialization
import com.android.tools.journeys.proto.RunStarted
import com.android.tools.journeys.proto.Status
import com.android.tools.journeys.proto.StepCompletion
import com.android.tools.journeys.proto.StepFinished
import com.android.tools.journeys.proto.StepInitialization
import com.android.tools.journeys.proto.StepResult
import com.android.tools.journeys.proto.StepStarted
import com.android.tools.journeys.proto.Turn
import com.android.tools.journeys.proto.TurnAdded
import com.google.protobuf.Timestamp
import com.intellij.openapi.components.service
import com.intellij.openapi.util.JDOMUtil
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.jdom.Element
import org.jetbrains.plugins.gradle.execution.test.runner.events.TestEventXPPXmlView
import org.jetbrains.plugins.gradle.service.execution.GradleRunConfiguration

object GradleDeviceTestRun {
  /** How long the stand-in device takes for each start and each turn of an action. */
  private const val STEP_MILLIS = 300L

  /** Runs [configuration]'s journey test, handing its events to [adaptor] with [view]; returns at its end. */
  fun run(configuration: GradleRunConfiguration, adaptor: TestSuiteViewAdaptor, view: AndroidTestSuiteView) {
    val args = configuration.rawCommandLine.split(' ')
    val testPath = args[args.indexOf("--tests") + 1]
    val journey = JDOMUtil.load(File(configuration.externalProjectPath, testPath).readText())
    val actions = journey.getChild("actions")?.children?.filter { it.name == "action" }?.map { it.value }.orEmpty()
    // Only the first connected device runs the journey, whereas a connected-device Gradle task
    // runs on every connected device.
    val deviceId =
      configuration.project.service<DeviceProvisionerService>().deviceProvisioner.devices.value
        .firstNotNullOfOrNull { (it.state as? DeviceState.Connected)?.connectedDevice?.serialNumber }

    fun event(type: String, id: String, parentId: String, name: String, body: Element? = null) {
      val test = element("test", "id" to id, "parentId" to parentId).addContent(element("descriptor", "name" to name))
      body?.let(test::addContent)
      val xml = JDOMUtil.writeElement(JDOMUtil.element("ijLog").addContent(element("event", "type" to type).addContent(test)))
      adaptor.processEvent(TestEventXPPXmlView(xml), view)
    }
    fun print(event: JourneyRunEvent) {
      val line = "<JOURNEYS_TEST_ARTIFACT><ENCODED_PROTO>${Base64.getEncoder().encodeToString(event.toByteArray())}</ENCODED_PROTO></JOURNEYS_TEST_ARTIFACT>"
      val output = JDOMUtil.addText(element("event", "destination" to "StdOut"), Base64.getEncoder().encodeToString(line.toByteArray()))
      event("onOutput", "3", "2", testPath, output)
    }
    fun succeeded(type: String, id: String, parentId: String, name: String, start: Long) =
      event(type, id, parentId, name, element("result", "resultType" to "SUCCESS", "startTime" to "$start", "endTime" to "${System.currentTimeMillis()}"))

    val start = System.currentTimeMillis()
    event("beforeSuite", "1", "", "Gradle Test Run ${args.first()}")
    if (deviceId == null) {
      // As Gradle fails the task with no device connected: its error on the run's output, and the run failed.
      val error = "Execution failed for task '${args.first()}': No connected devices!"
      event("onOutput", "1", "", "Gradle Test Run ${args.first()}", JDOMUtil.addText(element("event", "destination" to "StdErr"), Base64.getEncoder().encodeToString(error.toByteArray())))
      event("afterSuite", "1", "", "Gradle Test Run ${args.first()}", element("result", "resultType" to "FAILURE").addContent(JDOMUtil.addText(element("errorMsg"), error)))
      return
    }
    val screenshots = File(configuration.externalProjectPath, "build/outputs/androidTest-results/journeys/$deviceId").apply { mkdirs() }
    event("beforeSuite", "2", "1", deviceId)
    event("beforeTest", "3", "2", testPath)
    val initialization = RunInitialization.newBuilder().putMetadata("deviceId", deviceId).addAllPrompts(actions)
    print(JourneyRunEvent.newBuilder().setRunStarted(RunStarted.newBuilder().setInitialization(initialization)).build())
    // Fixed sleeps of STEP_MILLIS set the pace of the events, whereas on a device the timing
    // depends on the device and the journey.
    actions.forEachIndexed { index, action ->
      Thread.sleep(STEP_MILLIS)
      val stepStart = StepInitialization.newBuilder().setPromptText(action).setStartTimestamp(now())
      print(JourneyRunEvent.newBuilder().setStepStarted(StepStarted.newBuilder().setInitialization(stepStart)).build())
      Thread.sleep(STEP_MILLIS)
      val screenshot = File(screenshots, "${File(testPath).name}-$index.png").also { ImageIO.write(placeholderScreenshot(action), "png", it) }
      print(JourneyRunEvent.newBuilder().setTurnAdded(TurnAdded.newBuilder().setTurn(Turn.newBuilder().setScreenshotPath(screenshot.path))).build())
      val completion = StepCompletion.newBuilder().setResult(StepResult.newBuilder().setStatus(Status.SUCCEEDED)).setEndTimestamp(now())
      print(JourneyRunEvent.newBuilder().setStepFinished(StepFinished.newBuilder().setCompletion(completion)).build())
    }
    print(JourneyRunEvent.newBuilder().setRunFinished(RunFinished.getDefaultInstance()).build())
    // Every node gets the run's start time and the current end time, unlike Gradle, which times
    // each test and suite on its own.
    succeeded("afterTest", "3", "2", testPath, start)
    succeeded("afterSuite", "2", "1", deviceId, start)
    succeeded("afterSuite", "1", "", "Gradle Test Run ${args.first()}", start)
  }

  private fun element(name: String, vararg attributes: Pair<String, String>): Element =
    JDOMUtil.element(name).also { element -> attributes.forEach { JDOMUtil.setAttribute(element, it.first, it.second) } }

  private fun now(): Timestamp = System.currentTimeMillis().let { Timestamp.newBuilder().setSeconds(it / 1000).setNanos((it % 1000).toInt() * 1_000_000).build() }

  /** A phone-shaped image in a colour of [action]'s text, with the text on it. */
  private fun placeholderScreenshot(action: String): BufferedImage =
    BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB).apply {
      val graphics = createGraphics()
      graphics.color = Color.getHSBColor((action.hashCode() and 0xffff) / 65535f, 0.3f, 0.95f)
      graphics.fillRect(0, 0, width, height)
      graphics.color = Color.BLACK
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      action.chunked(22).forEachIndexed { line, text -> graphics.drawString(text, 8, 24 + line * 16) }
      graphics.dispose()
    }
}
