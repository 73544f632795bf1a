// Stand-in for the Android IDE's run target (com.android.tools.idea.run.editor.DeployTarget, with
// com.android.tools.idea.run.AndroidDevice): the devices a run goes to, by name.
package com.android.tools.idea.run.editor

import com.android.tools.idea.run.AndroidDevice
import com.intellij.openapi.project.Project

interface DeployTarget {
  fun getAndroidDevices(project: Project): List<AndroidDevice>
}
