/*
 * Builds each skill request as a one-line prompt and starts it in the project's coroutine scope.
 * Every public method goes through invoke, which prefixes the skill name, evaluates the query
 * lazily inside a read action and passes any image attachments along. target supplies the wording
 * for the preview taken from context.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch

/**
 * Runs each skill as a new conversation in an editor tab: the query names the bundled skill and what
 * it works on, the preview of [context] where an action comes from one.
 */
class ComposePreviewSkillInvokerImpl(private val project: Project, private val context: ComposePreviewActionContext?) : ComposePreviewSkillInvoker {
  override fun invokeMatchUiToTargetImage(targetImage: Blob) =
    invoke(CHANGE_UI, listOf(targetImage)) { "Change ${target()} to match the attached image." }

  override fun invokeChangeUi(userQuery: String) = invoke(CHANGE_UI) { "Change ${target()}: $userQuery" }

  /**
   * With sourceFile /p/Main.kt and usesCompose true, the query reads: Write the screen of the
   * attached screenshot as Compose code in /p/Main.kt.
   */
  override fun invokeScreenToCode(targetImage: Blob, sourceFile: VirtualFile?, usesCompose: Boolean) =
    invoke("compose-image-to-code", listOf(targetImage)) {
      "Write the screen of the attached screenshot as Compose code" + (sourceFile?.let { " in ${it.path}" } ?: "") +
        if (usesCompose) "." else "; the project does not use Compose yet."
    }

  /**
   * Each issue adds a line of the form "- summary: description", and an empty list leaves only the
   * first sentence. The preview is named from the arguments, never from context.
   */
  override fun invokeFixVisualLintIssues(composableName: String, filePath: String, initialVisualLintIssues: List<VisualLintRenderIssue>) =
    invoke(FIX_ISSUES) {
      "Fix the visual lint issues of the preview `$composableName` in $filePath." + initialVisualLintIssues.joinToString("") { "\n- ${it.summary}: ${it.description}" }
    }

  override fun invokeFixRenderIssues(issues: List<Issue>) = invoke(FIX_ISSUES) { "Fix the render errors of ${target()}.\n${issues.toRenderErrorsPrompt()}" }

  /**
   * Each name is wrapped in backticks and the names are joined with commas, so A and B give `A`,
   * `B`.
   */
  override fun invokeGenerateComposePreview(sourceFile: VirtualFile, composableFunctionNames: List<String>) =
    invoke("compose-preview-generator") { "Generate Compose previews for ${composableFunctionNames.joinToString { "`$it`" }} in ${sourceFile.path}." }

  /** The preview of [context], and the view of it the change is for. */
  private fun target(): String {
    // Without a context, the query says only "the preview". With a subcomponent of class
    // android.widget.Button at left 10, top 20, the query appends ", only its
    // android.widget.Button at (10, 20)".
    val context = context ?: return "the preview"
    val function = context.previewFunction
    val view = context.subcomponent?.let { ", only its ${it.className} at (${it.left}, ${it.top})" }.orEmpty()
    return "the preview `${function.name}` in ${function.containingFile.virtualFile.path}$view"
  }

  private fun invoke(skill: String, attachments: List<Blob> = emptyList(), query: () -> String) {
    // The query runs inside readAction because target reads PSI. For invokeChangeUi("make it
    // blue") with no context, the prompt is: Use the change-compose-ui skill. Change the preview:
    // make it blue
    getCoroutineScope(project).launch { runAgentInEditorTab(project, "Use the $skill skill. ${readAction(query)}", attachments) }
  }

  private companion object {
    const val CHANGE_UI = "change-compose-ui"
    const val FIX_ISSUES = "fix-compose-preview-issues"
  }
}
