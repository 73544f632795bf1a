// Stand-in for the platform's settings dialog launcher (com.intellij.openapi.options.ShowSettingsUtil):
// the stand-in host's main window sets [opener] to show its Settings dialog.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

class ShowSettingsUtil private constructor() {
  fun showSettingsDialog(project: Project?, nameToSelect: String) {
    // Does nothing until opener is set; the platform always opens its dialog.
    opener?.invoke(project, nameToSelect)
  }

  companion object {
    @Volatile var opener: ((Project?, String) -> Unit)? = null

    private val INSTANCE = ShowSettingsUtil()

    @JvmStatic fun getInstance(): ShowSettingsUtil = INSTANCE
  }
}
