// Stand-in for the Android IDE's device provisioner service (com.android.tools.idea.deviceprovisioner.DeviceProvisionerService).
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class DeviceProvisionerService {
  val deviceProvisioner: DeviceProvisioner = DeviceProvisioner()
}
