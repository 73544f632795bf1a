/*
 * Preview variant that takes the composable name from the preview function in the action context,
 * and gets null when no context is available. It enables itself only when a single preview is
 * focused or selected.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.concurrency.annotations.RequiresEdt
import javax.swing.Icon

/**
 * Intellij Action for fixing Visual Lint Issues of the selected Compose preview with an AI agent.
 */
class FixVisualLintIssuesPreviewAction(icon: Icon? = null)
  : FixVisualLintIssuesAction(StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"), null, icon) {

  @RequiresEdt
  override fun getComposableName(e: AnActionEvent): String? {
    return getComposePreviewActionContext(e).getOrNull()?.previewFunction?.name
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    // This runs only after the base checks have passed; it disables the action but keeps it
    // visible.
    if (!isSinglePreviewFocusedOrSelected(e)) {
      e.presentation.setEnabled(false)
      return
    }
  }
}
