// Stand-in for adb's bridge (com.android.ddmlib.AndroidDebugBridge): the devices connected to it, here the
// connected devices of the device provisioner stand-in (-Dstandin.devices).
package com.android.ddmlib

import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class AndroidDebugBridge(private val project: Project) {
  val devices: Array<IDevice>
    get() =
      project.service<DeviceProvisionerService>().deviceProvisioner.devices.value
        .mapNotNull { (it.state as? DeviceState.Connected)?.connectedDevice?.serialNumber?.let(::IDevice) }.toTypedArray()
}
