/*
 * Opens the skills management editor from an IDE action. The action is shown only when the skills
 * management flag is on and a non-default project is open. Before opening, it records the UI place
 * that triggered it as a metrics entry point. It then reuses an already open skills tab or creates
 * a new one.
 */
package com.android.studio.ml.bot.skills.ui.host

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.SkillsMetricsListener
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware

/** Action to open the Skill Manager in Android Studio. */
internal class ManageSkillsAction : AnAction(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabledAndVisible =
      StudioBotFlags.getInstance().isSkillsManagementUxEnabled() && project != null && !project.isDefault
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (project.isDefault) return

    // Any place not matched here is counted as UNKNOWN.
    val entryPoint = when (e.place) {
      ActionPlaces.GO_TO_ACTION -> SkillsMetricsListener.EntryPoint.SEARCH_EVERYWHERE
      ActionPlaces.TOOLWINDOW_POPUP -> SkillsMetricsListener.EntryPoint.AGENT_MENU
      "QueryBoxCompletionPopup" -> SkillsMetricsListener.EntryPoint.COMPLETION_POPUP
      "SkillsSettingsConfigurable" -> SkillsMetricsListener.EntryPoint.SETTINGS_CONFIGURABLE
      else -> SkillsMetricsListener.EntryPoint.UNKNOWN
    }
    SkillsMetricsListener.onUiOpened(entryPoint)

    val fileEditorManager = FileEditorManager.getInstance(project)
    // SkillsVirtualFile instances all compare equal, so reusing an open one avoids a duplicate
    // tab; a new instance is made only when none is open.
    val file = fileEditorManager.openFiles.firstOrNull { it is SkillsVirtualFile } ?: SkillsVirtualFile()
    fileEditorManager.openFile(file, true)
  }
}
