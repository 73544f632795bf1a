/*
 * Panel variant that is bound to a fixed composable name when it is constructed. It sends at most
 * one issue: the selected item in the event data, but only when that item is a VisualLintIssueNode
 * holding a VisualLintRenderIssue. It is drawn as a bordered button with text.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.tools.idea.common.error.VisualLintIssueNode
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import icons.SmlIcons
import javax.swing.JComponent

class FixVisualLintIssuesPanelAction(val composableName : String) :
  FixVisualLintIssuesAction(StudioGeminiBundle.message("designer.action.fix.with.ai.button"), null, SmlIcons.AiAction),
  CustomComponentAction {

  override fun getComposableName(e: AnActionEvent): String {
    return composableName
  }

  override fun getVisualLintRenderIssues(e: AnActionEvent): List<VisualLintRenderIssue> {
    // If nothing is selected or either cast fails, listOfNotNull returns an empty list.
    return listOfNotNull((e.getData(PlatformDataKeys.SELECTED_ITEM) as? VisualLintIssueNode)?.issue as? VisualLintRenderIssue)
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return BorderedActionButtonWithText(this, presentation, place)
  }
}
