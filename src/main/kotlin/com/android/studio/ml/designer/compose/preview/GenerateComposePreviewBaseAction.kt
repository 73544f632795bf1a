/*
 * Lets subclasses pick target composables, offers the action only when the pick is non-empty, and
 * passes the pick, recomputed at run time, to the preview generator.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.actions.getValidComposablesInCurrentFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * An AI action that has [previewGenerator] write previews for the composables [getTargetComposableFunctions]
 * picks; shown only where there is at least one.
 */
abstract class GenerateComposePreviewBaseAction(text: String, private val previewGenerator: ComposePreviewGenerator) :
  AnAiAction(text) {
  /**
   * The target lookup reads PSI, so update runs off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  internal abstract fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable>

  /**
   * super comes first, so the composable scan is skipped when the base checks already fail.
   */
  override fun isEnabledAndVisible(e: AnActionEvent): Boolean = super.isEnabledAndVisible(e) && getTargetComposableFunctions(e).isNotEmpty()

  override fun performAiAction(e: AnActionEvent) {
    // The list is recomputed because the file may have changed since update; an empty result now
    // does nothing.
    val composables = getTargetComposableFunctions(e)
    if (composables.isNotEmpty()) previewGenerator.generatePreviews(e.dataContext, composables)
  }
}

/** Generates previews for every composable of the current file that is not a preview itself. */
open class GenerateComposePreviewAction(previewGenerator: ComposePreviewGenerator) :
  GenerateComposePreviewBaseAction(StudioGeminiBundle.message("designer.action.generate.previews"), previewGenerator) {
  override fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable> = getValidComposablesInCurrentFile(e)
}
