// Stand-in for the Android IDE's designer issue model (com.android.tools.idea.common.error): a problem
// that a render or a check found, with what it came from.
package com.android.tools.idea.common.error

/** Where an issue comes from, as the issue panel names it. */
interface IssueSource {
  val displayText: String
}

open class Issue(val summary: String, val description: String, val source: IssueSource, val throwable: Throwable? = null)

/** A row of the issue panel's tree that shows a visual lint [issue]. */
class VisualLintIssueNode(val issue: Issue)
