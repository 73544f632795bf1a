/*
 * Builds a popup group with one child action per valid composable in the current file and rebuilds
 * the children on every update. All children share one skill-based generator. The group is shown
 * only while some child is visible, and enabled only while some child is active.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.ComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.GenerateComposePreviewBaseAction
import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.android.studio.ml.designer.compose.preview.agents.SkillBasedComposePreviewGenerator
import com.intellij.openapi.actionSystem.ActionGroupUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.actionSystem.DefaultActionGroup

class GenerateSingleComposePreviewForFileAction :
  DefaultActionGroup(StudioGeminiBundle.message("designer.action.generate.single.preview"), true), DumbAware {

  private val previewGenerator: ComposePreviewGenerator = SkillBasedComposePreviewGenerator()

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(true)

    val composables = getValidComposablesInCurrentFile(e)
    // Old children are cleared first, so repeated updates do not pile up duplicate entries.
    removeAll()
    composables.forEach {
      add(GeneratePreviewForComposableAction(it, previewGenerator))
    }

    // These two lines override the earlier setEnabledAndVisible(true). A file with no valid
    // composables has no children, so the group is hidden and disabled.
    e.presentation.isVisible = ActionGroupUtil.getVisibleActions(this, e).isNotEmpty()
    e.presentation.isEnabled = ActionGroupUtil.getActiveActions(this, e).isNotEmpty()
  }

  /**
   * Each child is bound to the one composable it was created for and is labelled with that
   * composable's name.
   */
  private class GeneratePreviewForComposableAction(
    private val composable: TargetComposable,
    private val previewGenerator: ComposePreviewGenerator
  ) : GenerateComposePreviewBaseAction(composable.composableName, previewGenerator) {
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    override fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable> {
      // The captured function can become invalid after edits; the action then reports no targets.
      return if (composable.composableFunction.isValid) {
        listOf(composable)
      } else {
        emptyList()
      }
    }

    override fun performAiAction(e: AnActionEvent) {
      // Generation is always asked for the single captured composable, never for the whole file.
      previewGenerator.generatePreviews(e.dataContext, listOf(composable))
    }
  }
}
