/*
 * Sends a URL and the change review view model's project to navigateToPath.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel

/** Suspend wrapper for [navigateToPath]. */
internal suspend fun navigateToUrl(viewModel: ChangeReviewViewModel, url: String) {
  // Nothing else is taken from the view model, and the url is not checked or altered here.
  navigateToPath(viewModel.project, url)
}
