// Stand-in for the Android IDE's device of a run (com.android.tools.idea.run.AndroidDevice): its name, which is
// its adb serial number.
package com.android.tools.idea.run

class AndroidDevice(val name: String) {
  val ddmlibDevice: com.android.ddmlib.IDevice? get() = com.android.ddmlib.IDevice(name)
}
