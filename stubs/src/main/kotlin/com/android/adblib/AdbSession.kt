// Stand-in for adb's client library (com.android.adblib) and the devices it talks to: the running devices of the
// stand-in provisioner (-Dstandin.devices). Each device keeps its files in a folder (under -Dstandin.deviceStorage,
// default <tmp>/standin-devices, one sub-folder per serial; "/sdcard/x" is "<folder>/sdcard/x"), writes the input,
// starts and deploys it is given to its logcat, draws its screen from that state (screencap) and dumps its UI
// (uiautomator). It runs no apps.
package com.android.adblib

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class AdbSession private constructor() {
  val channelFactory = AdbChannelFactory()
  val deviceServices = AdbDeviceServices()

  companion object {
    @JvmStatic val instance = AdbSession()
  }
}

class AdbChannelFactory {
  fun createFile(path: Path): AdbOutputChannel = AdbOutputChannel(Files.newOutputStream(path))
}

class AdbOutputChannel(internal val stream: OutputStream) : AutoCloseable {
  override fun close() = stream.close()
}

class RemoteFileMode(val isRegularFile: Boolean, val isDirectory: Boolean)

class FileStat(val remoteFileMode: RemoteFileMode, val size: Long, internal val readable: Boolean)

/** Whether the file exists but cannot be read. */
val FileStat.isError: Boolean get() = !readable

class ListingEntry(val fileName: String, val fileStat: FileStat)

class ShellCommandOutput(val stdout: String, val exitCode: Int)

/** The file transfers of one device, on its folder. */
class AdbDeviceSyncServices internal constructor(private val device: StandinDevice) {
  /** Null when nothing is at [remotePath]. */
  suspend fun stat(remotePath: String): FileStat? = device.file(remotePath).takeIf { Files.exists(it) }?.let { stat(it) }

  fun list(remotePath: String): Flow<ListingEntry> =
    device.file(remotePath).listDirectoryEntries().sortedBy { it.name }.map { ListingEntry(it.name, stat(it)) }.asFlow()

  /**
   * The progress argument is ignored in this stub, while adblib reports transfer progress to it.
   */
  suspend fun recv(remotePath: String, channel: AdbOutputChannel, progress: Any?) {
    Files.copy(device.file(remotePath), channel.stream)
  }

  private fun stat(path: Path) = FileStat(RemoteFileMode(path.isRegularFile(), path.isDirectory()), Files.size(path), path.isReadable())
}

class AdbDeviceServices {
  fun sync(device: DeviceSelector): AdbDeviceSyncServices = AdbDeviceSyncServices(StandinDevice.of(device.serialNumber))

  /**
   * In this stub the exit code is always 0, even for an unknown command, while adblib reports the
   * command's own exit status.
   */
  suspend fun shellAsText(device: DeviceSelector, command: String): ShellCommandOutput =
    ShellCommandOutput(String(shellAsBytes(device, command)), 0)

  suspend fun shellAsBytes(device: DeviceSelector, command: String): ByteArray = StandinDevice.of(device.serialNumber).shell(command)
}

/** One running device: its folder, logcat, the app in front and what was typed and tapped on it. */
class StandinDevice private constructor(serial: String) {
  val storage: Path =
    Path.of(System.getProperty("standin.deviceStorage", "${System.getProperty("java.io.tmpdir")}/standin-devices"), serial)
  private val logcat = mutableListOf<String>()
  private val pids = mutableMapOf<String, Int>()
  private var foreground: String? = null
  private val typed = StringBuilder()
  private val taps = mutableListOf<Pair<Int, Int>>()

  init {
    Files.createDirectories(storage.resolve("sdcard"))
    log(SYSTEM_PID, "I", "ActivityManager", "System ready")
  }

  internal fun file(remotePath: String): Path = storage.resolve(remotePath.trimStart('/'))

  private fun log(pid: Int, level: String, tag: String, message: String) {
    val now = System.currentTimeMillis()
    logcat += "%d.%03d %5d %5d %s %s: %s".format(now / 1000, now % 1000, pid, pid, level, tag, message)
  }

  @Synchronized
  internal fun shell(command: String): ByteArray {
    val words = command.trim().split(Regex("\\s+"))
    // Every command here answers at once. logcat returns the whole buffer and ends, which
    // Android's logcat does only with -d. screencap always gives a PNG, which Android's gives only
    // with -p. uiautomator prints the XML whatever its arguments, while Android's uiautomator dump
    // writes it to a file.
    val text = when (words[0]) {
      "input" -> input(words.drop(1))
      "am" -> start(words.drop(2))
      "pidof" -> pids[words.getOrNull(1)]?.let { "$it\n" } ?: ""
      "logcat" -> logcat.joinToString("") { "$it\n" }
      "uiautomator" -> dump()
      "screencap" -> return screen()
      else -> "/system/bin/sh: ${words[0]}: inaccessible or not found\n"
    }
    return text.toByteArray()
  }

  private fun input(words: List<String>): String {
    var rest = words
    if (rest.firstOrNull() !in COMMANDS && rest.firstOrNull() != "-d") rest = rest.drop(1)
    if (rest.firstOrNull() == "-d") rest = rest.drop(2)
    val args = rest.drop(1)
    // Only text, tap and the delete key change the screen state in this stub; other key events and
    // commands such as swipe are only logged, while Android delivers them to the app in front.
    when (rest.firstOrNull()) {
      "text" -> typed.append(args.joinToString(" ").replace("%s", " "))
      "tap" -> taps += args[0].toInt() to args[1].toInt()
      "keyevent" -> if ("KEYCODE_DEL" in args || "67" in args) typed.setLength(maxOf(0, typed.length - 1))
      null -> return "usage: input [<source>] [-d DISPLAY_ID] <command> [<arg>...]\n"
    }
    log(SYSTEM_PID, "I", "InputDispatcher", rest.joinToString(" "))
    return ""
  }

  /** `am start [-D] [-a ACTION] [-d URL] [-n PACKAGE/ACTIVITY | -p PACKAGE]`: the package comes to the front. */
  private fun start(words: List<String>): String {
    val options = words.zipWithNext().toMap()
    val pkg = options["-n"]?.substringBefore('/') ?: options["-p"] ?: return "Error: no package given\n"
    val pid = pids.getOrPut(pkg) { 2000 + pids.size }
    log(SYSTEM_PID, "I", "ActivityTaskManager", "START u0 {${words.joinToString(" ")}}")
    if ("-D" in words) log(pid, "W", "ActivityThread", "Application $pkg is waiting for the debugger")
    log(pid, "I", pkg, "Started ${options["-n"]?.substringAfter('/') ?: "launcher activity"}${options["-d"]?.let { " for $it" } ?: ""}")
    foreground = pkg
    typed.setLength(0)
    taps.clear()
    return "Starting: Intent { ${words.joinToString(" ")} }\n"
  }

  private fun dump(): String =
    "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">" +
      "<node index=\"0\" text=\"${foreground ?: "Home"}\" class=\"android.widget.TextView\" package=\"${foreground ?: "launcher"}\" bounds=\"[0,0][$WIDTH,80]\" />" +
      "<node index=\"1\" text=\"$typed\" class=\"android.widget.EditText\" package=\"${foreground ?: "launcher"}\" focused=\"true\" bounds=\"[20,120][${WIDTH - 20},200]\" />" +
      "</hierarchy>\n"

  /** A PNG of the screen: the app's name in a blue bar, a white field with the typed text, a red dot per tap. */
  private fun screen(): ByteArray {
    val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.LIGHT_GRAY
    g.fillRect(0, 0, WIDTH, HEIGHT)
    g.color = Color(0x1565C0)
    g.fillRect(0, 0, WIDTH, 80)
    g.color = Color.WHITE
    g.drawString(foreground ?: "Home", 20, 50)
    g.fillRect(20, 120, WIDTH - 40, 80)
    g.color = Color.BLACK
    g.drawString(typed.toString(), 30, 165)
    g.color = Color.RED
    taps.forEach { (x, y) -> g.fillOval(x - 8, y - 8, 16, 16) }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  companion object {
    private const val SYSTEM_PID = 1000
    private const val WIDTH = 360
    private const val HEIGHT = 640
    private val COMMANDS = setOf("text", "keyevent", "tap", "swipe", "draganddrop", "press", "roll", "motionevent", "keycombination")
    private val devices = ConcurrentHashMap<String, StandinDevice>()

    fun of(serial: String): StandinDevice = devices.computeIfAbsent(serial, ::StandinDevice)
  }
}
