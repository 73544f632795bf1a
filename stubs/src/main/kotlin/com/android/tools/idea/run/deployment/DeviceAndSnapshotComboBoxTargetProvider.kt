// Stand-in for the Android IDE's device picker (com.android.tools.idea.run.deployment): the devices
// selected to run on, named by -Dstandin.devices (comma-separated, default emulator-5554).
package com.android.tools.idea.run.deployment

import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.editor.DeployTarget
import com.intellij.openapi.project.Project

class DeviceAndSnapshotComboBoxTargetProvider private constructor() {
  fun getDeployTarget(project: Project): DeployTarget =
    object : DeployTarget {
      override fun getAndroidDevices(project: Project): List<AndroidDevice> =
        System.getProperty("standin.devices", "emulator-5554").split(',').map { it.trim() }.filter { it.isNotEmpty() }.map(::AndroidDevice)
    }

  companion object {
    private val INSTANCE = DeviceAndSnapshotComboBoxTargetProvider()

    @JvmStatic fun getInstance(): DeviceAndSnapshotComboBoxTargetProvider = INSTANCE
  }
}
