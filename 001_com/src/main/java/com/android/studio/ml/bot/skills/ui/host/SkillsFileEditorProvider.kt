/*
 * Supplies the skills editor for SkillsVirtualFile tabs while the skills management flag is on,
 * creating a SkillsFileEditor for each opened file.
 */
package com.android.studio.ml.bot.skills.ui.host

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class SkillsFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean =
    StudioBotFlags.getInstance().isSkillsManagementUxEnabled() &&
      file is SkillsVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    SkillsFileEditor(project, file as SkillsVirtualFile)

  override fun getEditorTypeId(): String = "com.google.studiobot.host.skills.SkillsEditor"

  /**
   * HIDE_OTHER_EDITORS makes this the only editor shown for the file, so no text editor appears
   * beside it.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS
}
