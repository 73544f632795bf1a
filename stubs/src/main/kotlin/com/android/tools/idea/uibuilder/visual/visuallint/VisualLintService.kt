// Stand-in for the Android IDE's visual lint (com.android.tools.idea.uibuilder.visual.visuallint): it
// checks a render's views; this one flags each view that lies outside the screen: the root view outside the
// stand-in's phone screen (360 × 640 dp, the size of a preview that sets none), the others outside their root view.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.common.error.IssueSource
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** One issue found in a render, an issue of the designer's issue panel. */
class VisualLintRenderIssue(summary: String, description: String) : Issue(summary, description, VisualLintIssueSource)

/** Visual lint, as the issue panel names the source of its issues. */
object VisualLintIssueSource : IssueSource {
  override val displayText = "Visual Lint"
}

@Service(Service.Level.PROJECT)
class VisualLintService {
  /** The issues of [result]'s views, the root views included. */
  fun analyze(result: RenderResult): List<VisualLintRenderIssue> =
    result.rootViews.flatMap { root -> outside(SCREEN, root, deep = false) + root.children.flatMap { outside(root, it) } }

  private fun outside(root: ViewInfo, view: ViewInfo, deep: Boolean = true): List<VisualLintRenderIssue> {
    val issue =
      if (view.left < root.left || view.top < root.top || view.right > root.right || view.bottom > root.bottom)
        VisualLintRenderIssue(
          "${view.className} is partially hidden",
          "${view.className} at (${view.left}, ${view.top}, ${view.right}, ${view.bottom}) lies outside the screen " +
            "(${root.left}, ${root.top}, ${root.right}, ${root.bottom}).",
        )
      else null
    return listOfNotNull(issue) + if (deep) view.children.flatMap { outside(root, it) } else emptyList()
  }

  companion object {
    private val SCREEN = ViewInfo("screen", null, 0, 0, 360, 640)

    fun getInstance(project: Project): VisualLintService = project.service()
  }
}
