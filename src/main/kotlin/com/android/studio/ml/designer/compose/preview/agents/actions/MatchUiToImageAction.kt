/*
 * Enables the action only when a preview is targeted. When run, it opens the image balloon, wired
 * to a skill invoker for that preview.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.ComposePreviewSkillInvokerImpl
import com.android.tools.idea.concurrency.createCoroutineScope
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Opens the mock-up balloon on the selected preview: the submitted image goes to the skill that matches its UI to it. */
class MatchUiToImageAction : BaseComposePreviewAction(message("designer.action.match.ui.to.image")) {
  override fun update(e: AnActionEvent) {
    super.update(e)
    // The action stays visible but greyed out when no single preview is targeted.
    if (e.presentation.isEnabledAndVisible) e.presentation.isEnabled = isSinglePreviewFocusedOrSelected(e)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return
    // The action returns silently when there is no project or attaching is not allowed.
    if (!checkIfPreviewAttachingAllowed(project)) return
    // getOrThrow rethrows the lookup's IllegalStateException when no rendered preview or function
    // is found.
    val context = getComposePreviewActionContext(e).getOrThrow()
    // The scope is created from the scene manager. It shows the balloon on the EDT and is also
    // handed to the controller.
    val scope = context.sceneManager.createCoroutineScope()
    scope.launch(Dispatchers.EDT) {
      MockupToCodeBalloon(MatchUiToImageController(project, scope, ComposePreviewSkillInvokerImpl(project, context))).show()
    }
  }
}
