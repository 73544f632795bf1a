package com.google.studiobot.host.trajectory

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * A [FileIconProvider] that gives a [TrajectoryVirtualFile] its per‑agent tab icon, falling back to
 * [DEFAULT_TRAJECTORY_TAB_ICON]. Other files of [TrajectoryFileSystem] get [DEFAULT_TRAJECTORY_TAB_ICON];
 * all remaining files get `null`.
 */
class TrajectoryFileIconProvider : FileIconProvider, DumbAware {

  /**
   * DumbAware lets this provider run during indexing. A trajectory file whose agent icon is not
   * yet loaded, or failed, shows the default glyph instead of nothing.
   */
  override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? =
    when (file) {
      is TrajectoryVirtualFile -> file.agentTabIcon ?: DEFAULT_TRAJECTORY_TAB_ICON
      else -> if (file.fileSystem is TrajectoryFileSystem) DEFAULT_TRAJECTORY_TAB_ICON else null
    }
}
