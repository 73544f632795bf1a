// Stand-in for adb's legacy device (com.android.ddmlib.IDevice): its serial number.
package com.android.ddmlib

class IDevice(val serialNumber: String)
