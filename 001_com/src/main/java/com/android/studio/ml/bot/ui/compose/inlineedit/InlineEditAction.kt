/*
 * Opens an inline edit inlay in the current editor, or shows an advertisement for the feature when
 * no models are available. The update method runs on a background thread. Visibility depends on a
 * feature flag, a project, an editor and the action group's own check. Enabled also requires an
 * unlocked conversations state and passing the AI-exclude check. actionPerformed keeps one
 * InlineEditInlayManager per editor in the editor's user data and shows it at the selection's far
 * end.
 */
package com.android.studio.ml.bot.ui.compose.inlineedit

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import kotlin.math.max

// Opens the inline editor to edit the selected code.
internal class InlineEditAction :
  DumbAwareAction(SmlBundle.messagePointer("sml.studiobot.inlineedit.dialog.title")) {

  /**
   * The update checks run off the UI thread, so everything isVisible and isEnabled call must work
   * from a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // The model check comes before the editor lookup, so the advertisement still appears when the
    // event carries no editor.
    if (!checkIfModelsAvailable()) {
      val dialogInfo =
        GeminiAdvertiser.DialogInfo(
          SmlBundle.getMessage("sml.studiobot.advertiser.description.inlineEdit")
        )
      project
        .service<GeminiAdvertiserService>()
        .advertise(project, GeminiFeature.TRANSFORM_CODE, dialogInfo)
      return
    }

    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    // Picks the later selection bound; a selection from 10 to 25 opens the inlay at offset 25.
    val offset = max(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
    // Passes the getter itself, so the manager obtains ModelSetManager only when it calls it.
    val modelSetManager = ModelSetManager::getInstance
    // The first invocation creates and caches the manager; later invocations on the same editor
    // reuse it.
    val manager =
      editor.getUserData(INLINE_EDIT_MANAGER_KEY)
        ?: InlineEditInlayManager(project, editor, modelSetManager).also {
          editor.putUserData(INLINE_EDIT_MANAGER_KEY, it)
        }
    manager.show(offset)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = isVisible(e)
    e.presentation.isEnabled = isEnabled(e)
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    // Repeating the visibility check means a hidden action is never enabled.
    if (!isVisible(e)) return false
    val project = e.project ?: return false
    if (ConversationManager.getInstance(project).conversationsState.value is ConversationsState.Locked) return false
    return GeminiEditorActionGroup.isActionAllowedByAiExclude(e)
  }

  private fun isVisible(e: AnActionEvent): Boolean {
    if (!StudioBotFlags.getInstance().isQuickEditEnabled()) return false
    if (e.project == null) return false
    if (e.getData(CommonDataKeys.EDITOR) == null) return false
    return GeminiEditorActionGroup.isEditorActionGroupVisible(e)
  }

  private fun checkIfModelsAvailable(): Boolean {
    val models = ModelApiProvider.getModels()
    return models.isNotEmpty()
  }
}
