// Stand-in for the Android IDE's test types of a module (com.android.tools.idea.projectsystem.CommonTestType).
package com.android.tools.idea.projectsystem

sealed interface CommonTestType {
  enum class HostTest : CommonTestType { UNIT_TEST, SCREENSHOT_TEST }

  enum class DeviceTest : CommonTestType { ANDROID_TEST }
}
