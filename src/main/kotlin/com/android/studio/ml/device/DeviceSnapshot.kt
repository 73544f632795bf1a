/*
 * Defines the view of a device that the device tools print and choose from, and an adapter over a
 * device provisioner handle. The adapter keeps no copy: each property reads the handle's current
 * state again. Two reads can therefore differ if the device connects or disconnects between them.
 */
package com.android.studio.ml.device

import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceState

/** A device or device template as the device tools list it: its serial (when running), status and properties. */
interface DeviceSnapshot {
  /**
   * Null whenever the device is not connected.
   */
  val adbSerialNumber: String?
  val status: String
  val properties: DeviceProperties
  /** A short id that tells apart snapshots of the same properties. */
  val identityHash: String
}

/** Exposes a [DeviceHandle] as a [DeviceSnapshot], read from its state on access. */
class DeviceHandleSnapshot(val deviceHandle: DeviceHandle) : DeviceSnapshot {
  /**
   * Only a Connected state carries a device serial; every other state gives null.
   */
  override val adbSerialNumber: String?
    get() = (deviceHandle.state as? DeviceState.Connected)?.connectedDevice?.serialNumber

  /**
   * An error in the state takes precedence over readiness, so a failing device shows the error's
   * message instead of Connected or Disconnected.
   */
  override val status: String
    get() = deviceHandle.state.error?.message ?: if (deviceHandle.state.isReady) "Connected" else "Disconnected"

  override val properties: DeviceProperties
    get() = deviceHandle.state.properties

  /**
   * The handle's identity hash in hex, cut to five characters: 0x7f3a91c2 gives "7f3a9" and 0xabc
   * gives "abc". It differs per handle object, not per property value.
   */
  override val identityHash: String
    get() = System.identityHashCode(deviceHandle).toString(16).take(5)
}
