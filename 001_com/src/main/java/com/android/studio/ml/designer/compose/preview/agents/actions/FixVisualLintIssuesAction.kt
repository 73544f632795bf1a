/*
 * Collects a project, a non-blank composable name and the current file path, together with a list
 * of visual lint render issues, and passes them to a new ComposePreviewSkillInvokerImpl to run the
 * fix-visual-lint-issues skill. Subclasses supply the composable name and may override the issue
 * list, which is empty by default. update keeps the base class's decision and also disables the
 * action when there is no project. Any exception raised in performAiAction is logged as a warning
 * instead of being propagated.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.ComposePreviewSkillInvokerImpl
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import javax.swing.Icon
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Intellij Action for fixing Visual Lint Issues of a Compose file with an AI agent.
 */
abstract class FixVisualLintIssuesAction(text: String, description: String? = null, icon: Icon? = null) : BaseComposePreviewAction(text, description, icon) {

  /**
   * Kept as a var so tests can replace it through setLoggerForTests.
   */
  private var logger: Logger = Logger.getInstance(FixVisualLintIssuesAction::class.java)

  abstract fun getComposableName(e: AnActionEvent): String?

  @TestOnly
  fun setLoggerForTests(testLogger: Logger) {
    logger = testLogger
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    // This is reached only when the base update left the action enabled and visible; a null
    // project disables the action but leaves it visible.
    e.presentation.setEnabled(e.project != null);
  }

  override fun performAiAction(e: AnActionEvent) {
    try {
      val project =
        checkNotNull(e.project) { "Project is null" }
      // takeIf turns a blank name such as "  " into null, so blank and null names fail the same
      // check.
      val composableName = checkNotNull(getComposableName(e).takeIf { !it.isNullOrBlank() }) { "Composable name is null or empty" }
      val currentFilePath = getVirtualFile(e)?.getPath()
      checkNotNull(currentFilePath) { "File path is null" }
      runAgent(project, composableName, currentFilePath, getVisualLintRenderIssues(e))
    } catch (e : Exception) {
      logger.warn("Error trying execute the fix visual lint issues agent", e)
    }
  }

  protected open fun getVisualLintRenderIssues(e: AnActionEvent): List<VisualLintRenderIssue> {
    return emptyList()
  }

  @VisibleForTesting
  internal fun runAgent(project: Project,
               composableName: String,
               filePath: String,
               visualLintIssues: List<VisualLintRenderIssue>) {
    // A fresh invoker is built on every run, and nothing is cached between invocations.
    val skillInvoker = ComposePreviewSkillInvokerImpl(project, null)
    skillInvoker.invokeFixVisualLintIssues(composableName, filePath, visualLintIssues)
  }

}
