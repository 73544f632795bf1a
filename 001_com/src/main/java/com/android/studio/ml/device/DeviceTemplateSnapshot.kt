package com.android.studio.ml.device

import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceTemplate

/** Exposes a [DeviceTemplate] as a [DeviceSnapshot]; values are read from the template on access. */
class DeviceTemplateSnapshot(val deviceTemplate: DeviceTemplate) : DeviceSnapshot {
  /**
   * A template is not a running device, so it has no adb serial.
   */
  override val adbSerialNumber: String? = null

  override val status: String
    get() {
      return deviceTemplate.state.error?.message ?: "Available"
    }

  override val properties: DeviceProperties
    get() = deviceTemplate.properties

  override val identityHash: String
    get() {
      // Five hex digits of the identity hash tell template instances apart; it follows object
      // identity, not contents, so equal templates can differ and distinct ones may collide.
      return System.identityHashCode(deviceTemplate).toString(16).take(5)
    }
}
