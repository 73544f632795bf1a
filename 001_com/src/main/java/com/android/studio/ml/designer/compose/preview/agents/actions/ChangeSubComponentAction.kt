/*
 * Lets the user change one component of a single Compose preview. The component is the smallest
 * view found at a fixed point in the scene. `update` enables the action only if the base state
 * allows it, exactly one preview is focused or selected, and a project exists. `performAiAction`
 * first checks that preview attaching is allowed. It then copies the preview context with the
 * chosen component and opens a one-line balloon. Each request the user sends goes to
 * `ComposePreviewSkillInvokerImpl.invokeChangeUi` on `dispatcher`.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon.Companion.contextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.ComposePreviewSkillInvokerImpl
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.compose.preview.util.getSmallestViewInfos
import com.android.tools.idea.concurrency.createCoroutineScope
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import icons.SmlIcons
import java.awt.Point
import javax.swing.Icon
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * `point` is fixed when the action is built, so every run of this instance picks the view at that
 * same location. `dispatcher` defaults to `Dispatchers.Default`.
 */
class ChangeSubComponentAction(
  overrideIcon: Icon? = null,
  private val point: Point,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : BaseComposePreviewAction(message("designer.action.change.ui.with.gemini"), overrideIcon = overrideIcon) {
  private val logger = Logger.getInstance(ChangeUiAction::class.java)

  override fun update(e: AnActionEvent) {
    super.update(e)
    // The text is set after `super.update`, so it replaces the base label. It is set before the
    // enable checks, so a disabled entry still shows it.
    e.presentation.text = message("designer.action.change.ui.with.gemini.edit.component")
    // If the base class already hid or disabled the action, its decision is kept unchanged.
    if (!e.presentation.isEnabledAndVisible) return
    if (!isSinglePreviewFocusedOrSelected(e)) {
      e.presentation.isEnabled = false
      return
    }
    val project = e.project
    e.presentation.isEnabled = project != null
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: throw IllegalStateException("Project is null.")

    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }
    // Without a scene view the action ends quietly and no balloon is shown.
    val sceneView = e.getData(DesignerDataKeys.SCENE_VIEW) ?: return
    // The smallest view under the point becomes the component to change.
    val subcomponent = getSmallestViewInfos(sceneView, point.x, point.y, logger)?.firstOrNull()
    // `getOrThrow` throws if no context could be built. `copy` keeps every other field and sets
    // only `subcomponent`, which stays null when no view lies under the point.
    val context = getComposePreviewActionContext(e).getOrThrow().copy(subcomponent = subcomponent)
    showTransformBalloon(e.dataContext) { userQuery ->
      val scope = context.sceneManager.createCoroutineScope()
      // The invoker runs on `dispatcher`, off the thread that delivered the query.
      scope.launch(dispatcher) {
        val skillInvoker = ComposePreviewSkillInvokerImpl(project, context)
        skillInvoker.invokeChangeUi(userQuery)
      }
    }
  }

  /**
   * The balloon keeps a history of queries and passes the typed text unchanged to `onSend`.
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
