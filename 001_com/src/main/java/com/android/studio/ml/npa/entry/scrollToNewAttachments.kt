package com.android.studio.ml.npa.entry

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos

@Composable
internal fun scrollToNewAttachments(
    attachmentCount: Int,
    editorActionsBringIntoViewRequester: BringIntoViewRequester,
    previousAttachmentCount: MutableIntState,
) {
  // Scroll to new attachments
  LaunchedEffect(attachmentCount) {
    // Only an increase counts, so removing an attachment never triggers a scroll.
    val newAttachmentAdded = attachmentCount > previousAttachmentCount.intValue
    previousAttachmentCount.intValue = attachmentCount

    if (newAttachmentAdded) {
      // Delay to allow new attachments to be laid out so that we know their dimensions
      withFrameNanos {}
      editorActionsBringIntoViewRequester.bringIntoView()
    }
  }
}
