// Stand-in for the Android IDE's AI group of the editor's menu (com.android.tools.idea.studiobot.action.GeminiEditorActionGroup):
// shown for an editor of a project file, and its actions allowed only on files that .aiexclude leaves in.
package com.android.tools.idea.studiobot.action

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup

class GeminiEditorActionGroup : DefaultActionGroup("AI", true) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEditorActionGroupVisible(e)
  }

  companion object {
    /** Whether the event is in an editor of a project's file. */
    fun isEditorActionGroupVisible(e: AnActionEvent): Boolean = e.project != null && e.getData(CommonDataKeys.EDITOR) != null

    /** Whether the event's file may be shared with AI: .aiexclude does not leave it out. */
    fun isActionAllowedByAiExclude(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return true
      return AiExcludeService.getInstance(project).getExclusionStatus(file.toNioPath()) != AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
    }
  }
}
