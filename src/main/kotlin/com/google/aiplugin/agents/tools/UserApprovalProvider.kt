/*
 * Names the outcomes of a change: approved automatically, approved by the user, or rejected by the
 * user.
 */
package com.google.aiplugin.agents.tools

/** How the user let a change go ahead. */
interface UserApprovalProvider {
  enum class ApprovalStatus {
    /** The change went ahead without asking, as the settings allow. */
    AutoApproved,
    Approved,
    Rejected,
  }
}
