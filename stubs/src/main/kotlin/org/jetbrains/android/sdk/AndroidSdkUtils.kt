// Stand-in for the Android IDE's SDK helpers (org.jetbrains.android.sdk.AndroidSdkUtils): the project's adb
// bridge.
package org.jetbrains.android.sdk

import com.android.ddmlib.AndroidDebugBridge
import com.intellij.openapi.project.Project

object AndroidSdkUtils {
  /**
   * This never gives null and makes a new bridge on every call, whereas the Android plug-in's
   * returns null when adb can't be found or started.
   */
  @JvmStatic fun getDebugBridge(project: Project): AndroidDebugBridge? = AndroidDebugBridge(project)
}
