/*
 * Passes a URL, along with the project held by the change review view model, to navigateToPath.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel

/** Suspend wrapper for [navigateToPath]. */
internal suspend fun navigateToMarkdownUrl(viewModel: ChangeReviewViewModel, url: String) {
  // Only the project is read from the view model, and the url is passed on unchanged.
  navigateToPath(viewModel.project, url)
}
