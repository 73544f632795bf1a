// Stand-in for the Android IDE's adb library service (com.android.tools.idea.adblib.AdbLibService): the one adb session.
package com.android.tools.idea.adblib

import com.android.adblib.AdbSession
import com.intellij.openapi.project.Project

object AdbLibService {
  @JvmStatic fun getSession(project: Project): AdbSession = AdbSession.instance
}
