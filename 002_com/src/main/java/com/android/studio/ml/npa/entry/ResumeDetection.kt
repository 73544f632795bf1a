/*
 * Asks the UI model to resume detection if it was interrupted.
 */
package com.android.studio.ml.npa.entry

internal suspend fun ImportProjectEntry.resumeDetection() {
  uiModel.resumeDetectionIfInterrupted()
}
