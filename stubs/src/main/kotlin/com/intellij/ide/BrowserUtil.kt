// Stand-in for the platform's browser launcher (com.intellij.ide.BrowserUtil): the desktop's browser.
package com.intellij.ide

import com.intellij.openapi.project.Project
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String, project: Project? = null) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
  }
}
