/*
 * Maps the query box's reference categories onto the agent runtime's categories.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload.ReferenceCategory
import com.google.studiobot.ui.querybox.QueryReference

/** The category the agent runtime keeps for a reference of this category. */
fun QueryReference.Category.toSdkCategory(): ReferenceCategory =
  when (this) {
    // Only files carry over; every other category becomes UNKNOWN.
    QueryReference.Category.FILE -> ReferenceCategory.FILE
    else -> ReferenceCategory.UNKNOWN
  }
