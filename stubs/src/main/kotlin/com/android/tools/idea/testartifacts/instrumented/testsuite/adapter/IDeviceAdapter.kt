// Stand-in for the Android IDE's device conversion of test results (com.android.tools.idea.testartifacts.
// instrumented.testsuite.adapter): an adb device as the test results' device, from what the device
// provisioner stand-in knows of it; null for a device it does not know.
package com.android.tools.idea.testartifacts.instrumented.testsuite.adapter

import com.android.ddmlib.IDevice
import com.android.sdklib.AndroidVersion
import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDeviceType

fun convertIDeviceToAndroidDevice(device: IDevice): AndroidDevice? {
  val state = DeviceProvisioner().devices.value.map { it.state }.find { (it as? DeviceState.Connected)?.connectedDevice?.serialNumber == device.serialNumber } ?: return null
  val properties = state.properties
  val type = if (properties.isVirtual == true) AndroidDeviceType.LOCAL_EMULATOR else AndroidDeviceType.LOCAL_PHYSICAL_DEVICE
  return AndroidDevice(device.serialNumber, properties.title ?: device.serialNumber, "", type, properties.androidVersion ?: AndroidVersion.DEFAULT)
}
