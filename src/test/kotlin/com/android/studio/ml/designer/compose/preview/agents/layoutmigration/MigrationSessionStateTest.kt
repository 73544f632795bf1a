/*
 * Checks the step validator that guards phase order in a layout-migration progress UI. The
 * validator is registered on a ProgressUiService under the migration progress UI's name. A task
 * holding the four migration steps is saved first. The test then tries to start a later step too
 * early, completes or skips the earlier ones, and starts it again. Last, a task saved under a
 * different name takes any status change without a check.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.google.studiobot.agentsdk.progressui.ProgressUi
import com.google.studiobot.agentsdk.progressui.ProgressUi.ProgressUiStep.StepStatus
import com.google.studiobot.agentsdk.progressui.ProgressUiMergeStrategy
import com.google.studiobot.agentsdk.progressui.ProgressUiService
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MigrationSessionStateTest {
  @Test
  fun `a migration phase starts only once the earlier phases are completed or skipped, other tasks are not checked`() {
    val service = ProgressUiService()
    service.registerStepValidator(LayoutMigrationConstants.PROGRESS_UI_NAME, MigrationSessionState.validator)
    val ids = with(LayoutMigrationConstants) { listOf(STEP_ID_DISCOVERY, STEP_ID_BASELINE_SCREENSHOTS, STEP_ID_CODE_MIGRATION, STEP_ID_FUNCTIONAL_PARITY) }
    // Builds an Active progress UI with one phase, "All", that holds all four ids, and a fresh
    // step for each id. Only the name passed in decides whether the registered validator applies.
    fun task(name: String) = ProgressUi.Active(name, listOf(ProgressUi.Phase("All", ids)), ids.associateWith { ProgressUi.ProgressUiStep(it) })
    service.saveProgressUi("t", task(LayoutMigrationConstants.PROGRESS_UI_NAME), ProgressUiMergeStrategy.REPLACE, null)
    // CODE_MIGRATION is third, and neither earlier step is done yet. The rejection names
    // DISCOVERY_PLANNING, the first earlier phase that is unfinished.
    val early = assertFailsWith<IllegalArgumentException> { service.updateStepStatus("t", "CODE_MIGRATION", StepStatus.RUNNING, null) }
    assertEquals("Phase 'DISCOVERY_PLANNING' must be completed before 'CODE_MIGRATION' can be RUNNING", early.message)
    service.updateStepStatus("t", "DISCOVERY_PLANNING", StepStatus.COMPLETED, null)
    // SKIPPED counts as finished, the same as COMPLETED, so the next line may start
    // CODE_MIGRATION.
    service.updateStepStatus("t", "BASELINE_SCREENSHOTS", StepStatus.SKIPPED, null)
    service.updateStepStatus("t", "CODE_MIGRATION", StepStatus.RUNNING, null)
    // Functional Parity comes after Code Migration, which is still running.
    assertFailsWith<IllegalArgumentException> { service.updateStepStatus("t", "FUNCTIONAL_PARITY", StepStatus.COMPLETED, null) }

    // Same step ids under another name, so no validator runs. FUNCTIONAL_PARITY starts even though
    // every earlier step is still pending.
    service.saveProgressUi("u", task("Other task"), ProgressUiMergeStrategy.REPLACE, null)
    service.updateStepStatus("u", "FUNCTIONAL_PARITY", StepStatus.RUNNING, null)
  }
}
