/*
 * Checks assignUniqueNames on hand-built snapshots, and withExactlyOneDevice against the running
 * devices of a ModelTestHost project. The first test shows a name gaining the API level, and
 * failing that the identity hash, only when its plain name is shared. The second shows the block
 * running with the single device, and the two messages given for no devices and for several.
 */
package com.android.studio.ml.device

import com.android.sdklib.AndroidVersion
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.studio.ml.ModelTestHost
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.components.service
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class DevicesTest {
  /**
   * A minimal DeviceSnapshot with no serial and a fixed status. Only the properties and the
   * identityHash vary between instances.
   */
  private class Snapshot(override val properties: DeviceProperties, override val identityHash: String) : DeviceSnapshot {
    override val adbSerialNumber: String? = null
    override val status = "Connected"
  }

  @Test
  fun `device names grow only as far as it takes to tell them apart`() {
    val pixel = Snapshot(DeviceProperties("Pixel 9", null, AndroidVersion(35)), "a1")
    val emulator34 = Snapshot(DeviceProperties("Emulator", null, AndroidVersion(34), isVirtual = true), "b1")
    val emulator35 = Snapshot(DeviceProperties("Emulator", null, AndroidVersion(35), isVirtual = true), "c1")
    val twin1 = Snapshot(DeviceProperties("Tablet"), "d1")
    val twin2 = Snapshot(DeviceProperties("Tablet"), "d2")
    // Pixel 9 is unique and keeps its bare name. The two Emulators differ by API level, so they
    // get " / API n". The Tablets share their name and have no API level, so they fall back to the
    // hash.
    assertEquals(
      listOf("Pixel 9", "Emulator / API 34", "Emulator / API 35", "Tablet / d1", "Tablet / d2"),
      assignUniqueNames(listOf(pixel, emulator34, emulator35, twin1, twin2)).map { it.first },
    )
  }

  @Test
  fun `a device tool runs on the one selected running device, or says why not`() =
    ModelTestHost().use { test ->
      val devices = runBlocking { currentRunningDevices(test.host.project) }
      // With exactly one running device, the block runs with it, and its serial comes back in the
      // message.
      val serial = runBlocking { withExactlyOneDevice(devices) { Response.success(DeviceHandleSnapshot(it).adbSerialNumber!!) } }
      assertEquals("emulator-5554", serial.message)
      assertEquals("No running devices found.", runBlocking { withExactlyOneDevice(emptyList()) { error("not run") } }.message)
      // handles + handles lists each device twice, which is already enough to count as more than
      // one.
      val handles = test.host.project.service<DeviceProvisionerService>().deviceProvisioner.deviceSnapshots().map { (it as DeviceHandleSnapshot).deviceHandle }
      assertEquals(
        "Multiple running devices found; select a single running device in the device selector.",
        runBlocking { withExactlyOneDevice(handles + handles) { error("not run") } }.message,
      )
    }
}
