/*
 * Resolves which Compose preview an AI action targets and gathers its scene manager and composable
 * function into a ComposePreviewActionContext. sceneView serves both
 * isSinglePreviewFocusedOrSelected, used while enabling, and getComposePreviewActionContext, used
 * while running, so both agree on the target.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.common.surface.SceneView
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * An AI action of a Compose preview on the design surface: the preview is the event's scene view (or the surface's
 * focused one); its model gives the preview element, whose function the action works on. [overrideIcon], when given,
 * replaces [icon].
 */
abstract class BaseComposePreviewAction(text: String, description: String? = null, icon: Icon? = null, overrideIcon: Icon? = null) :
  AnAiAction(text, description, overrideIcon ?: icon) {
  /**
   * Update runs on a background thread, where isEnabledAndVisible queries StudioBot.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /** The preview's own file is named by its scene, so an event without a file still qualifies. */
  override fun isVirtualFileRequired(): Boolean = false

  /**
   * A scene view named by the event wins; the surface's focused view counts only when there is
   * none.
   */
  private fun sceneView(e: AnActionEvent): SceneView? =
    e.getData(DesignerDataKeys.SCENE_VIEW) ?: e.getData(DesignerDataKeys.DESIGN_SURFACE)?.focusedSceneView

  /** Exactly one preview is the target: the event names a scene view, or the surface has a focused one. */
  fun isSinglePreviewFocusedOrSelected(e: AnActionEvent): Boolean = sceneView(e) != null

  /** Whether the preview's image and code may be given to the agent: AI is available and allowed for [project]. */
  fun checkIfPreviewAttachingAllowed(project: Project): Boolean =
    StudioBot.getInstance().let { it.isAvailable() && it.isContextAllowed(project) }

  /** The targeted preview's scene and composable function; a failure when the event has no rendered preview. */
  fun getComposePreviewActionContext(e: AnActionEvent): Result<ComposePreviewActionContext> = runCatching {
    // runCatching turns each failed checkNotNull into a failed Result carrying its message. A
    // scene manager that is not a LayoutlibSceneManager fails here just like a missing one.
    val sceneManager = checkNotNull(sceneView(e)?.sceneManager as? LayoutlibSceneManager) { "No Compose preview is selected" }
    val preview = checkNotNull(sceneManager.model.dataProvider?.getData(PREVIEW_ELEMENT_INSTANCE)) { "The scene has no preview element" }
    // PSI is read under a read action. When the preview body lies inside a function rather than
    // being one, the nearest enclosing KtNamedFunction is taken. A null body, or one outside any
    // function, fails at the final check.
    val function = runReadAction {
      preview.previewBody?.element?.let { it as? KtNamedFunction ?: PsiTreeUtil.getParentOfType(it, KtNamedFunction::class.java) }
    }
    ComposePreviewActionContext(sceneManager, checkNotNull(function) { "The preview's function is gone" })
  }
}
