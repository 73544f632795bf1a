/*
 * Implements the agent's device tools: listing and naming devices, reporting a device's serial,
 * sending input events, pulling files, reading logcat, dumping the UI hierarchy and waiting. Every
 * handler extends DeviceToolHandler, whose run shows the payload, calls handle and shows the
 * payload again before it sets the response. Tools that act on a device go through
 * onTheRunningDevice, which hands the adb session and a DeviceSelector built from the single
 * running device's serial to the block. Logcat instead takes the serial from its arguments. Shell
 * arguments from the model pass through shellQuote before they reach the device shell.
 */
package com.android.studio.ml.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.SimplePermission
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Where `adb shell input` takes an event from. */
@Suppress("EnumEntryName")
@Serializable
enum class Source { usedefault, dpad, keyboard, mouse, touchpad, gamepad, touchnavigation, joystick, touchscreen, stylus, trackball }

/** The events `adb shell input` sends. */
@Suppress("EnumEntryName")
@Serializable
enum class Command { text, keyevent, tap, swipe, draganddrop, press, roll, motionevent, keycombination }

/** [s] as one word for the device shell: as it is when it holds only safe characters, else single-quoted. */
private fun shellQuote(s: String): String =
  if (s.isNotEmpty() && s.all { it.isLetterOrDigit() || it in "_-.,:/@%+=" }) s else "'" + s.replace("'", "'\\''") + "'"

/** Runs [block] on the one running device of the device selector, with the adb session; else says why not. */
internal suspend fun onTheRunningDevice(project: Project, block: suspend (AdbSession, DeviceSelector) -> Response): Response =
  withExactlyOneDevice(currentRunningDevices(project)) { handle ->
    block(AdbLibService.getSession(project), DeviceSelector.fromSerialNumber(DeviceHandleSnapshot(handle).adbSerialNumber!!))
  }

/** A handler that shows [payload] (again once [handle] is done, which may change it) and answers [handle]'s response. */
internal abstract class DeviceToolHandler(protected val context: ToolContext) : ToolHandler {
  /**
   * The payload is shown both before and after handle. A subclass may declare it as a var and
   * replace it in handle, so that the second update shows the result.
   */
  abstract val payload: ToolCallPayload<*>

  /**
   * Does the tool's work; the Response it returns becomes the step's response unchanged.
   */
  abstract suspend fun handle(): Response

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The first update shows the running state before handle, which may take long.
    step.updatePayload(payload)
    val response = handle()
    // The second update publishes any payload that handle replaced, such as the screenshot payload
    // holding the image.
    step.updatePayload(payload)
    step.setResponse(response)
  }
}

/**
 * Builds an `adb shell input` command line from the arguments and runs it on the running device,
 * after requesting the device access permission.
 */
internal class AdbShellInputToolHandler(context: ToolContext, private val args: AdbShellInputArgs) : DeviceToolHandler(context) {
  override val payload = SimplePayload(args, null, args.displayText, args.displayTextPastTense)

  override suspend fun getPermissionRequest(): PermissionRequest = SimplePermission.SimplePermissionRequest(SharedPermissions.DEVICE_ACCESS)

  override suspend fun handle(): Response = onTheRunningDevice(context.project) { session, device ->
    val source = args.source.takeIf { it != Source.usedefault }?.name
    // Int.MIN_VALUE in displayId means no display, so no -d flag is added; in the same way,
    // usedefault leaves the source out.
    val display = args.displayId.takeIf { it != Int.MIN_VALUE }?.let { "-d $it" }
    // The order is input, source, -d display, command, then each argument quoted. For example,
    // source touchscreen, display 0 and tap with 100 and 200 give `input touchscreen -d 0 tap 100
    // 200`. An argument such as it's becomes 'it'\''s', so the shell reads it as one word that
    // keeps its quote.
    val command = listOfNotNull("input", source, display, args.command.name).plus(args.args.map { shellQuote(it) }).joinToString(" ")
    val output = session.deviceServices.shellAsText(device, command).stdout
    // Any output from the command is taken as an error and returned trimmed; only a silent run
    // counts as success.
    if (output.isBlank()) Response.success("${args.displayTextPastTense} (ran `$command` on ${device.serialNumber}).")
    else Response.error(output.trim())
  }
}

/**
 * Pulls remotePath from the running device into localPath over an adb sync connection.
 */
internal class AdbPullToolHandler(context: ToolContext, private val args: AdbPullArgs) : DeviceToolHandler(context) {
  override val payload = SimplePayload(args, null, "Pulling ${args.remotePath}", "Pulled ${args.remotePath}")

  override suspend fun handle(): Response = onTheRunningDevice(context.project) { session, device ->
    val pulled = AdbPullUtil.pull(session, session.deviceServices.sync(device), args.remotePath, Path.of(args.localPath))
    // Reports the number of pulled entries, then one entry per line.
    Response.success("Pulled ${pulled.size} file(s):\n" + pulled.joinToString("\n"))
  }
}

@ToolDescription(summary = "Lists the Android devices the IDE knows, with their names, serial numbers and status.")
class ListDevicesTool : Tool<NoArgs> {
  override val name = "list_devices"
  override val isReadOnly = true
  override val serializationId = "SimplePayload_ListDevicesTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<NoArgs>> get() = SimplePayload.serializer(NoArgs.serializer())

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    object : DeviceToolHandler(context) {
      override val payload = SimplePayload(args, null, "Listing devices", "Listed devices")

      override suspend fun handle(): Response {
        // The names come from assignUniqueNames over the provisioner's snapshots, the same call
        // connect_device makes, so the names printed here are the ones connect_device looks up.
        val devices = assignUniqueNames(context.project.service<DeviceProvisionerService>().deviceProvisioner.deviceSnapshots())
        if (devices.isEmpty()) return Response.success("No devices found.")
        // One line per device as `name: serial (status)`, with "not running" in place of a missing
        // serial.
        return Response.success(devices.joinToString("\n") { (name, device) -> "$name: ${device.adbSerialNumber ?: "not running"} (${device.status})" })
      }
    }
}

@Serializable
data class ConnectDeviceArgs(@property:ToolArgument("The device's name as list_devices gives it") val deviceName: String)

@ToolDescription(summary = "Connects to a device by the name list_devices gives it, and tells its serial number.")
class ConnectDeviceTool : Tool<ConnectDeviceArgs> {
  override val name = "connect_device"
  override val serializationId = "SimplePayload_ConnectDeviceTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ConnectDeviceArgs>> get() = SimplePayload.serializer(ConnectDeviceArgs.serializer())

  override fun createHandler(context: ToolContext, args: ConnectDeviceArgs): ToolHandler =
    object : DeviceToolHandler(context) {
      override val payload = SimplePayload(args, null, "Connecting to ${args.deviceName}", "Connected to ${args.deviceName}")

      override suspend fun handle(): Response {
        val devices = assignUniqueNames(context.project.service<DeviceProvisionerService>().deviceProvisioner.deviceSnapshots())
        // An exact, case-sensitive match on the unique name. An unknown name is an
        // invalid-arguments error that points the model to list_devices.
        val device = devices.find { it.first == args.deviceName }?.second
          ?: return Response.error("No device named ${args.deviceName}; list_devices gives the names.", ToolExecutionStatus.INVALID_ARGUMENTS)
        // A running device answers with its serial; a stopped one answers with an error that
        // carries its status.
        val serial = device.adbSerialNumber ?: return Response.error("${args.deviceName} is not running (${device.status}).")
        return Response.success("${args.deviceName} is connected as $serial.")
      }
    }
}

@ToolDescription(summary = "Reads a running device's log (logcat), optionally only one app's entries, before or after a time.")
class LogcatTool : Tool<LogcatArgs> {
  override val name = "logcat"
  override val isReadOnly = true
  override val serializationId = "SimplePayload_LogcatTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<LogcatArgs>> get() = SimplePayload.serializer(LogcatArgs.serializer())

  override fun createHandler(context: ToolContext, args: LogcatArgs): ToolHandler =
    object : DeviceToolHandler(context) {
      override val payload = SimplePayload(args, null, "Reading logcat", "Read logcat")

      override suspend fun handle(): Response {
        // The serial must belong to a device that is running now; this is checked before any shell
        // call.
        if (currentRunningDevices(context.project).none { DeviceHandleSnapshot(it).adbSerialNumber == args.serialNumber }) {
          return Response.error("No running device ${args.serialNumber}.", ToolExecutionStatus.INVALID_ARGUMENTS)
        }
        val device = DeviceSelector.fromSerialNumber(args.serialNumber)
        val shell = AdbLibService.getSession(context.project).deviceServices
        // A non-empty applicationId is resolved to a pid with pidof. Empty output returns from
        // handle with an error, so an app that is not running yields no logs.
        val pid = args.applicationId.takeIf { it.isNotEmpty() }?.let {
          shell.shellAsText(device, "pidof ${shellQuote(it)}").stdout.trim().ifEmpty { return Response.error("${args.applicationId} is not running.") }
        }
        // `logcat -d` dumps the buffer and exits, and `-v epoch` starts each line with the epoch
        // seconds that selectEntries parses. When there is a pid, only lines whose second
        // whitespace-separated field equals it are kept, so lines laid out differently drop out.
        val lines = shell.shellAsText(device, "logcat -d -v epoch").stdout.lines().filter { it.isNotBlank() }
          .filter { pid == null || it.trim().split(Regex("\\s+")).getOrNull(1) == pid }
        // An empty selection becomes "No log entries." rather than an empty message.
        return Response.success(selectEntries(lines, args.timestamp, args.maxEntries).joinToString("\n").ifEmpty { "No log entries." })
      }
    }

  companion object {
    /** The [maxEntries] newest entries before [timestamp] (all, for 0) when negative, else the first after it; lines start with epoch seconds. */
    fun selectEntries(lines: List<String>, timestamp: Long, maxEntries: Int): List<String> {
      // The time is the first space-separated token read as a number. Lines without one get NaN,
      // which fails every comparison below and so is never selected.
      fun time(line: String) = line.trim().substringBefore(' ').toDoubleOrNull() ?: Double.NaN
      // A negative maxEntries keeps lines older than timestamp (any line, when it is 0) and takes
      // the last -maxEntries of them: times 10, 20 and 30 with timestamp 25 and maxEntries -1 give
      // the 20 line. Otherwise it keeps lines at or after timestamp and takes the first
      // maxEntries: timestamp 15 and maxEntries 1 give the 20 line, and maxEntries 0 gives none.
      return if (maxEntries < 0) lines.filter { !time(it).isNaN() && (timestamp == 0L || time(it) < timestamp) }.takeLast(-maxEntries)
      else lines.filter { time(it) >= timestamp }.take(maxEntries)
    }
  }
}

@ToolDescription(summary = "Dumps the UI of the running device's screen as XML: each view's class, text and bounds, later nodes drawn on top.")
class UiStateTool : Tool<NoArgs> {
  override val name = "ui_state"
  override val isReadOnly = true
  override val serializationId = "SimplePayload_UiStateTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<NoArgs>> get() = SimplePayload.serializer(NoArgs.serializer())

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    object : DeviceToolHandler(context) {
      override val payload = SimplePayload(args, null, "Reading the screen's UI", "Read the screen's UI")

      // `uiautomator dump /dev/tty` writes the hierarchy XML to the terminal, so it arrives as the
      // shell's stdout and is returned trimmed.
      override suspend fun handle(): Response = onTheRunningDevice(context.project) { session, device ->
        Response.success(session.deviceServices.shellAsText(device, "uiautomator dump /dev/tty").stdout.trim())
      }
    }
}

@Serializable
data class WaitArgs(@property:ToolArgument("How many seconds to wait") val seconds: Int)

@ToolDescription(summary = "Waits some seconds, such as for an app on the device to load, before the next step.")
class WaitTool : Tool<WaitArgs> {
  override val name = "wait"
  override val isReadOnly = true
  override val serializationId = "SimplePayload_WaitTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<WaitArgs>> get() = SimplePayload.serializer(WaitArgs.serializer())

  override fun createHandler(context: ToolContext, args: WaitArgs): ToolHandler =
    object : DeviceToolHandler(context) {
      override val payload = SimplePayload(args, null, "Waiting ${args.seconds} s", "Waited ${args.seconds} s")

      override suspend fun handle(): Response {
        // Seconds are turned into milliseconds as a Long. Zero or a negative value returns at
        // once, since delay does not wait for non-positive times.
        delay(args.seconds * 1000L)
        return Response.success("Waited ${args.seconds} seconds.")
      }
    }
}
