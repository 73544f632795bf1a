/*
 * Builds the one-line summary shown over an edited file's analysis results, from the issues the
 * edit introduced, fixed and left in place.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.google.studiobot.agentsdk.tools.CriticSeverity

/** The one-line headers of the issues an edited file's analysis found. */
object CriticIssueSummaryUtils {
  /**
   * A header such as "1 new error, 2 new warnings, 1 fixed" for the issues that an edit brought in,
   * fixed and left; a rejected edit's header says that it was not applied.
   */
  fun getHeaderText(
    introduced: List<CriticIssue>,
    fixed: List<CriticIssue>?,
    stillPresent: List<CriticIssue>?,
    approvalStatus: UserApprovalProvider.ApprovalStatus,
  ): String {
    // Every introduced issue that is not an ERROR counts as a warning.
    val errors = introduced.count { it.severity == CriticSeverity.ERROR }
    val parts =
      listOfNotNull(
        count(errors, "new error"),
        count(introduced.size - errors, "new warning"),
        fixed?.size?.takeIf { it > 0 }?.let { "$it fixed" },
        stillPresent?.size?.takeIf { it > 0 }?.let { "$it still present" },
      )
    // Empty or null lists add no part. For example, 1 error, 2 warnings and 1 fixed give "1 new
    // error, 2 new warnings, 1 fixed"; nothing at all gives "No issues found".
    val summary = parts.joinToString(", ").ifEmpty { "No issues found" }
    return if (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected) "$summary (change not applied)" else summary
  }

  /**
   * Zero gives null, so listOfNotNull drops the part. Above 1, an s is added.
   */
  private fun count(n: Int, what: String): String? = if (n > 0) "$n $what${if (n > 1) "s" else ""}" else null
}
