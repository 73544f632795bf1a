// Stand-in for adb's client library device selector (com.android.adblib.DeviceSelector): a device named by its serial number.
package com.android.adblib

class DeviceSelector private constructor(val serialNumber: String) {
  companion object {
    @JvmStatic fun fromSerialNumber(serialNumber: String): DeviceSelector = DeviceSelector(serialNumber)
  }
}
