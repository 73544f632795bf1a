/*
 * Lets the new-project wizard create a project from a written prompt. One AiProjectEntryModel is
 * shared by the list cell, the details panel's controller and the proceed step. The panel edits
 * that model, canGoForward watches it, and onProceeding copies the prompt, the chosen model id and
 * the image files into NewProjectModel. onShowing clears those wizard fields again.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * Project wizard entry for generating a project from a prompt.
 */
class AiProjectEntry : ChooseAndroidProjectEntry {

  override val entryId = "AI"
  val uiModel = AiProjectEntryModel()
  /**
   * Only recomputed when the text or selected model it reads changes. A prompt of only spaces
   * trims to empty and keeps Next disabled.
   */
  override val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.textFieldState.text.trim().isNotEmpty() && uiModel.selectedModel != null
  }

  @Composable
  override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    AiListCell(isSelected, isFocused)
  }

  @Composable
  override fun AndroidProjectEntryDetails() {
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the controller survives recomposition and is only rebuilt if the
    // coroutine scope changes.
    val controller = remember(scope) { AiProjectEntryController(scope, uiModel) }
    val state by controller.panelState.collectAsState()
    val npaOnboardingEnabled = StudioBotFlags.getInstance().isNpaOnboardingEnabled()
    AiRightPanel(state, npaOnboardingEnabled, { controller.handleEvent(it) }, scope)
  }

  override fun onProceeding(
    newProjectModuleModel: NewProjectModuleModel,
    model: NewProjectModel,
  ) {
    // Matches the template whose name equals the flag value. If none matches, it falls back to
    // Template.NoActivity.
    val templateToUse =
      TemplateResolver.getAllTemplates().firstOrNull { it.name == StudioFlags.NPW_AI_STARTER_TEMPLATE.get() }
      ?: Template.NoActivity
    newProjectModuleModel.newRenderTemplate.setNullableValue(templateToUse)
    model.prompt.set(uiModel.textFieldState.text.toString())
    // modelId is written only when a model with a config is selected and ModelId.getId yields a
    // value. Otherwise it keeps its previous value.
    uiModel.selectedModel?.config?.let { ModelId.getId(it) }?.let { model.modelId.set(it.toString()) }
    // Only file-backed attachments are passed on. Other attachment kinds, and files
    // VirtualFileManager cannot resolve, are dropped by mapNotNull.
    model.imageAttachments.set(uiModel.imageAttachments.mapNotNull<ImageAttachment, VirtualFile> {
      if (it is ImageFileAttachment) {
        VirtualFileManager.getInstance().findFileByNioPath(it.file.toPath())
      }
      else {
        null
      }
    })
  }

  /**
   * Resets only the wizard-side prompt and attachments. The text and attachments held in uiModel
   * are left unchanged.
   */
  override fun onShowing(model: NewProjectModel) {
    model.prompt.set("")
    model.imageAttachments.set(listOf<VirtualFile>())
  }
}
