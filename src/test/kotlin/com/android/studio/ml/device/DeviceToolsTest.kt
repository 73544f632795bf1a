package com.android.studio.ml.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.StandinDevice
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.IOException
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking

class DeviceToolsTest {
  /**
   * The property is set before the host is created, and the finally clears it even when the block
   * throws, so later tests start with no devices configured.
   */
  private fun <T> onDevices(devices: String, block: (ToolTestHost) -> T): T {
    System.setProperty("standin.devices", devices)
    try {
      return ToolTestHost().use(block)
    } finally {
      System.clearProperty("standin.devices")
    }
  }

  @Test
  fun `input, screenshot and deploy go to the device list_devices shows`() =
    onDevices("emulator-5570") { host ->
      host.file("settings.gradle", "include ':app'\n")
      host.file("app/build.gradle", "plugins { id 'com.android.application' }\nandroid { defaultConfig { applicationId 'com.example.shop' } }\n")
      host.file("gradlew", "#!/bin/sh\necho \"installed by \$*\"\n").setExecutable(true)
      assertEquals("Emulator: emulator-5570 (Connected)", host.call("list_devices", emptyMap()).response.message)

      // The activity name is given in relative form, starting with a dot.
      val deploy = host.call("deploy", mapOf("type" to "APP", "module" to "app", "launchType" to "SPECIFIED_ACTIVITY", "activityName" to ".Main"))
      assertEquals(ToolExecutionStatus.OK, deploy.response.executionStatus, deploy.response.message)
      // The message names both the applicationId from the build file and the device serial.
      assertContains(deploy.response.message!!, "Installed com.example.shop on emulator-5570")
      val typed = host.call("adb_shell_input", mapOf("command" to "text", "args" to listOf("hello"), "displayText" to "Typing", "displayTextPastTense" to "Typed"))
      // The reply joins the past-tense text with the input command it ran and the device serial.
      assertEquals("Typed (ran `input text hello` on emulator-5570).", typed.response.message)
      assertContains(host.call("ui_state", emptyMap()).response.message!!, "text=\"hello\" class=\"android.widget.EditText\"")

      val screenshot = host.call("screenshot", emptyMap())
      // assertNotNull returns the blob. The same blob must be the only one in the response.
      val image = assertNotNull((screenshot.payload as ScreenshotToolPayload).screenshot)
      assertEquals(image, screenshot.response.blobs.single())
      assertEquals(360, ImageIO.read(image.path.toFile()).width)

      // With timestamp 0 and a negative count, the newest entries are asked for. applicationId
      // limits them to the app's lines.
      val appLog = host.call("logcat", mapOf("serialNumber" to "emulator-5570", "timestamp" to 0, "maxEntries" to -10, "applicationId" to "com.example.shop"))
      assertContains(appLog.response.message!!, "I com.example.shop: Started .Main")
    }

  @Test
  fun `with no running device the device tools say so`() =
    onDevices("") { host ->
      val input = mapOf("command" to "tap", "args" to listOf("1", "2"), "displayText" to "Tapping", "displayTextPastTense" to "Tapped")
      // Each tool gets valid arguments, and the tool name is used as the assertion message to show
      // which one failed.
      for ((tool, args) in listOf("adb_shell_input" to input, "screenshot" to emptyMap(), "deploy" to mapOf("type" to "APP", "module" to "app", "launchType" to "NOTHING"))) {
        assertEquals("No running devices found.", host.call(tool, args).response.message, tool)
      }
    }

  @Test
  fun `adb_pull pulls a file, or a directory's files without its sub-directories`() =
    onDevices("emulator-5572") { host ->
      val storage = StandinDevice.of("emulator-5572").storage
      Files.createDirectories(storage.resolve("sdcard/shots/old"))
      storage.resolve("sdcard/shots/a.png").writeText("A")
      storage.resolve("sdcard/shots/b.png").writeText("B")
      val target = Files.createTempDirectory("pulled")
      val step = host.call("adb_pull", mapOf("remotePath" to "/sdcard/shots", "localPath" to target.toString()))
      // Only the two files are pulled, listed in order under the local folder.
      assertEquals("Pulled 2 file(s):\n$target/a.png\n$target/b.png", step.response.message)

      // The direct calls share the host's AdbSession and a sync service bound to the same serial.
      val session = AdbSession.instance
      val sync = session.deviceServices.sync(DeviceSelector.fromSerialNumber("emulator-5572"))
      val renamed = target.resolve("renamed.png")
      // When the local path is not a folder, the file is written under that name. The returned
      // list holds the written paths.
      assertEquals(listOf(renamed), runBlocking { AdbPullUtil.pull(session, sync, "/sdcard/shots/a.png", renamed) })
      assertEquals("A", renamed.readText())
      // When the local path is an existing folder, the file keeps its own name inside it.
      assertEquals(listOf(target.resolve("b.png")), runBlocking { AdbPullUtil.pull(session, sync, "/sdcard/shots/b.png", target) })
      // A missing remote path throws IOException with the remote path in its message.
      assertEquals("File not found: /sdcard/none", assertFailsWith<IOException> { runBlocking { AdbPullUtil.pull(session, sync, "/sdcard/none", target) } }.message)
    }

  @Test
  fun `logcat gives the newest entries before a time, or the first after it`() {
    // Each line starts with a seconds.milliseconds time.
    val lines = listOf("100.000 1 1 I A: one", "200.500 1 1 I A: two", "300.000 1 1 I A: three")
    // A time of 0 sets no bound, so -2 keeps the last two of the three lines.
    assertEquals(lines.drop(1), LogcatTool.selectEntries(lines, 0, -2))
    // The "beginning of main" header line is never returned as an entry.
    assertEquals(lines.take(1), LogcatTool.selectEntries(listOf("--------- beginning of main") + lines, 200, -5))
    // Only 100.000 is before 200, since 200.500 is later. Asking for five entries still yields
    // one.
    assertEquals(lines.take(1), LogcatTool.selectEntries(lines, 200, -5))
    // A positive count takes entries after the time: the first after 150 is 200.500.
    assertEquals(lines.subList(1, 2), LogcatTool.selectEntries(lines, 150, 1))
  }
}
