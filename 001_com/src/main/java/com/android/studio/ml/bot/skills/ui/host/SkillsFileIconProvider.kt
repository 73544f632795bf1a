/*
 * Gives skills tabs the reader-mode icon while the skills management flag is on; returning null
 * for every other file leaves their icons to other providers.
 */
package com.android.studio.ml.bot.skills.ui.host

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.icons.AllIcons
import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

class SkillsFileIconProvider : FileIconProvider, DumbAware {
  override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
    val icon = AllIcons.General.ReaderMode
    return if (StudioBotFlags.getInstance().isSkillsManagementUxEnabled() &&
      file is SkillsVirtualFile
    ) {
      icon
    } else {
      null
    }
  }
}
