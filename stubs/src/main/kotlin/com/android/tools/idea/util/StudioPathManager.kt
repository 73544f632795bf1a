// Stand-in for the Android IDE's install paths (com.android.tools.idea.util.StudioPathManager): the
// stand-in host always runs as an installed IDE, from its home folder.
package com.android.tools.idea.util

import com.intellij.openapi.application.PathManager

object StudioPathManager {
  /**
   * Always false in this stub, unlike Android Studio's, which is true when the IDE runs from
   * sources.
   */
  @JvmStatic fun isRunningFromSources(): Boolean = false

  @JvmStatic fun getBinariesRoot(): String = PathManager.getHomePath()
}
