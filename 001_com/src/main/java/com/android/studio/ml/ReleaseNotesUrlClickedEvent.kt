/*
 * Event data for a release notes URL click, carrying only its source.
 */
package com.android.studio.ml

data class ReleaseNotesUrlClickedEvent(
  val source: ReleaseNotesUrlSource
)
