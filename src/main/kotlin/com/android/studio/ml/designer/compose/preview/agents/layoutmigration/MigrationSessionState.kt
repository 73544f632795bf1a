/*
 * Holds the phase order and a validator that enforces it on migration progress updates.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.google.studiobot.agentsdk.progressui.ProgressUi
import com.google.studiobot.agentsdk.progressui.StepValidator

/** The rules a layout migration's progress follows: its phases run in order. */
object MigrationSessionState {
  /** The phases' step ids in the order the migration runs them (Functional before Visual Parity, as the phase list). */
  private val PHASE_ORDER =
    with(LayoutMigrationConstants) {
      listOf(STEP_ID_DISCOVERY, STEP_ID_BASELINE_SCREENSHOTS, STEP_ID_CODE_MIGRATION, STEP_ID_FUNCTIONAL_PARITY, STEP_ID_VISUAL_PARITY, STEP_ID_CLEANUP)
    }

  /**
   * An earlier phase counts as done only in these two states.
   */
  private val DONE = setOf(ProgressUi.ProgressUiStep.StepStatus.COMPLETED, ProgressUi.ProgressUiStep.StepStatus.SKIPPED)

  /** Refuses to start or complete a phase while an earlier phase of the task is neither completed nor skipped. */
  val validator = StepValidator { progressUi, update ->
    val index = PHASE_ORDER.indexOf(update.stepId)
    // Steps outside PHASE_ORDER and updates back to PENDING always pass; returning null allows the
    // update.
    if (index < 0 || update.status == ProgressUi.ProgressUiStep.StepStatus.PENDING) return@StepValidator null
    // Only earlier phases are checked, and the first unfinished one is named. A phase absent from
    // the steps counts as done. Moving code migration on while baseline screenshots are unfinished
    // yields the message naming the baseline step.
    PHASE_ORDER.take(index)
      .firstOrNull { progressUi.steps[it]?.let { step -> step.status !in DONE } == true }
      ?.let { "Phase '$it' must be completed before '${update.stepId}' can be ${update.status}" }
  }
}
