// Stand-in for the Android SDK's device provisioner (com.android.sdklib.deviceprovisioner): the devices the IDE
// knows, here the running devices named by -Dstandin.devices (comma-separated, default emulator-5554), each
// connected; an "emulator-" serial is a virtual device. No device templates.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.DeviceSelector
import com.android.sdklib.AndroidVersion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What a device or template is: its title, what tells it from others of that title, its version and kind. */
open class DeviceProperties(
  val title: String?,
  val disambiguator: String? = null,
  val androidVersion: AndroidVersion? = null,
  val isRemote: Boolean? = false,
  val isVirtual: Boolean? = false,
)

/** A device as adb sees it once connected. */
class ConnectedDevice(val serialNumber: String)

/** The state of a device: connected (ready) or not. */
sealed class DeviceState(val properties: DeviceProperties) {
  open val isReady: Boolean get() = false
  val isTransitioning: Boolean get() = false
  val error: DeviceError? get() = null

  class Connected(properties: DeviceProperties, val connectedDevice: ConnectedDevice) : DeviceState(properties) {
    override val isReady: Boolean get() = true
  }

  class Disconnected(properties: DeviceProperties) : DeviceState(properties)
}

class DeviceError(val message: String)

class ActionPresentation(val enabled: Boolean)

/** An action on a device, such as starting it. */
class DeviceAction(val presentation: StateFlow<ActionPresentation>)

/** A device the provisioner knows. */
class DeviceHandle(val state: DeviceState, val sourceTemplate: DeviceTemplate? = null, val activationAction: DeviceAction? = null)

/** A device that can be created, such as a virtual device definition. */
class DeviceTemplate(val properties: DeviceProperties) {
  class State(val error: DeviceError?)

  val state: State get() = State(null)
}

class DeviceProvisioner {
  /**
   * The list is read once from the property when the provisioner is created and never changes,
   * while the Android tools' provisioner updates the flow as devices come and go.
   */
  val devices: StateFlow<List<DeviceHandle>> =
    MutableStateFlow(
      System.getProperty("standin.devices", "emulator-5554").split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { serial ->
        val virtual = serial.startsWith("emulator-")
        DeviceHandle(DeviceState.Connected(DeviceProperties(if (virtual) "Emulator" else serial, serial.takeIf { virtual }, AndroidVersion(35), false, virtual), ConnectedDevice(serial)))
      }
    )
  val templates: StateFlow<List<DeviceTemplate>> = MutableStateFlow(emptyList())

  suspend fun findConnectedDeviceHandle(selector: DeviceSelector): DeviceHandle? =
    devices.value.find { (it.state as? DeviceState.Connected)?.connectedDevice?.serialNumber == selector.serialNumber }
}
