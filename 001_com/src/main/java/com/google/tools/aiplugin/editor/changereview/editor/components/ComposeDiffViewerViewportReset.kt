/*
 * Handles a diff viewport reset request by first consuming it on the view model's navigation
 * controller, then returning both scroll axes to offset 0.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.ScrollState

import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DiffViewportResetRequest

private class ComposeDiffViewerViewportReset(
  private val viewModel: ChangeReviewViewModel,
  private val horizontalScrollState: ScrollState,
  private val verticalScrollState: ScrollState,
) {
  suspend fun invoke(request: DiffViewportResetRequest) {
    viewModel.navigationController.consumeDiffViewportResetRequest(request)
    // scrollTo and animateScrollTo both suspend, so the horizontal jump completes instantly before
    // the vertical scroll animates to the top.
    horizontalScrollState.scrollTo(0)
    verticalScrollState.animateScrollTo(0)
  }
}
