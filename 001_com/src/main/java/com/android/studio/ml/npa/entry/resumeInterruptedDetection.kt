package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Resumes detection if it was interrupted. */
@Composable
internal fun ImportProjectEntry.ResumeInterruptedDetection() {
  // Keyed on Unit, so the resume check happens once each time this enters composition.
  LaunchedEffect(Unit) { uiModel.resumeDetectionIfInterrupted() }
}
