/*
 * Asks the model to change the whole of a single Compose preview from a one-line user request. The
 * enable rules and the attaching check match those of the component action, but no subcomponent is
 * set on the context. After the checks, one scope from the scene manager launches on the EDT.
 * There it runs `EnableGdpMcpDialog.showDialogIfNeeded` and only then shows the balloon. Each
 * query sent from the balloon launches `invokeChangeUi` on `dispatcher` in that same scope.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon.Companion.contextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.ComposePreviewSkillInvokerImpl
import com.android.studio.ml.designer.compose.preview.utils.EnableGdpMcpDialog
import com.android.tools.idea.concurrency.createCoroutineScope
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import icons.SmlIcons
import javax.swing.Icon
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangeUiAction(overrideIcon: Icon? = null, private val dispatcher: CoroutineDispatcher = Dispatchers.Default) :
  BaseComposePreviewAction(message("designer.action.change.ui.with.gemini"), overrideIcon = overrideIcon) {
  private val logger = Logger.getInstance(ChangeUiAction::class.java)

  /**
   * Same checks as the component action, but the default label from the base class is kept.
   */
  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!e.presentation.isEnabledAndVisible) return
    if (!isSinglePreviewFocusedOrSelected(e)) {
      e.presentation.isEnabled = false
      return
    }
    val project = e.project
    e.presentation.isEnabled = project != null
  }

  override fun performAiAction(e: AnActionEvent) {
    // A null project throws here, although `update` already disables the action in that case.
    val project = e.project ?: throw IllegalStateException("Project is null.")

    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }
    // The context is used as is, so the request applies to the whole preview.
    val context = getComposePreviewActionContext(e).getOrThrow()
    val scope = context.sceneManager.createCoroutineScope()
    // The dialog and the balloon are Swing UI, so they are launched on the EDT.
    scope.launch(Dispatchers.EDT) {
      val dialog = EnableGdpMcpDialog(project)
      dialog.showDialogIfNeeded()
      showTransformBalloon(e.dataContext) { userQuery ->
        val skillInvoker = ComposePreviewSkillInvokerImpl(project, context)
        // Reuses the scope from `createCoroutineScope`, so every query from this balloon runs in
        // the scope made for this action run.
        scope.launch(dispatcher) {
          skillInvoker.invokeChangeUi(userQuery)
        }
      }
    }
  }

  /**
   * A single-line balloon with history. The typed query is handed straight to `onSend`.
   */
  private fun showTransformBalloon(dataContext: DataContext, onSend: (String) -> Unit) {
    contextualEditorBalloon(multiline = false) {
      register(
        title = message("designer.circle.to.fix.balloon.title"),
        icon = SmlIcons.AskStudioBot,
        placeholder = message("designer.circle.to.fix.balloon.placeholder"),
        hasHistory = true,
      ) { userQuery ->
        onSend(userQuery)
      }
    }.show(dataContext)
  }
}
