package com.android.studio.ml.npa.entry

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos

internal object BringEditorActionsIntoView {
  /**
   * Brings editor actions into view if the number of attachments increased.
   *
   * @param attachmentCount The current number of attachments.
   * @param editorActionsBringIntoViewRequester The requester for bringing the editor actions into
   *   view.
   * @param previousAttachmentCount The state holding the previous number of attachments. If the
   *   current count is greater than this value, the UI will scroll.
   */
  suspend fun bringEditorActionsIntoView(
    attachmentCount: Int,
    editorActionsBringIntoViewRequester: BringIntoViewRequester,
    previousAttachmentCount: MutableIntState,
  ) {
    // The previous count is updated before any scroll, so an unchanged or smaller count (for
    // example 3 after 3, or 2 after 3) does not scroll.
    val shouldScroll = attachmentCount > previousAttachmentCount.intValue
    previousAttachmentCount.intValue = attachmentCount

    // Only a rise triggers a scroll: going from 1 to 2 attachments scrolls once, and the next call
    // with 2 does not.
    if (shouldScroll) {
      // Wait one frame so the new attachment is laid out before scrolling.
      withFrameNanos {}
      editorActionsBringIntoViewRequester.bringIntoView()
    }
  }
}
