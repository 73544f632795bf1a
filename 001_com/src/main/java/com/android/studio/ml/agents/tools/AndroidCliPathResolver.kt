/*
 * Locates the android-cli executable for the current OS. In a source checkout it picks a
 * per-platform prebuilt under the binaries root; otherwise it uses a fixed path inside the
 * installed IDE's Android plugin.
 */
package com.android.studio.ml.agents.tools

import com.android.tools.idea.util.StudioPathManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import java.nio.file.Path
import java.nio.file.Paths

internal object AndroidCliPathResolver {
  fun getAndroidCliPath(): Path? {
    val executableName = if (SystemInfo.isWindows) "android.exe" else "android"

    return if (StudioPathManager.isRunningFromSources()) {
      val platformDir =
        when {
          SystemInfo.isWindows -> "win"
          SystemInfo.isLinux -> "linux"
          // Arm64 Macs must be tested before the general Mac case because `when` takes the first
          // match, and any other OS returns null.
          SystemInfo.isMac && CpuArch.isArm64() -> "mac_arm64"
          SystemInfo.isMac -> "mac_x86_64"
          else -> return null
        }
      Paths.get(StudioPathManager.getBinariesRoot())
        .resolve("tools/adt/idea/android/prebuilts/android-cli/$platformDir/$executableName")
    } else {
      Paths.get(PathManager.getHomePath(), "plugins/android/resources/android-cli/bin", executableName)
    }
  }
}
