/*
 * Checks two parts of the migration flow: a ProjectPlan written as markdown reads back equal, and
 * MigrationConfiguration builds coder and critic tool sets and skill categories from a source
 * profile. Source is a minimal iOS profile that matches any folder and extracts no name or
 * package, so only its tool extensions and skills shape the configuration.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.import_.MigrationConfiguration
import com.android.studio.ml.npa.import_.MigrationSkillCategory
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import com.android.studio.ml.npa.plan.PlanStep
import com.android.studio.ml.npa.plan.ProjectPlan
import com.android.studio.ml.npa.plan.TaskStatus
import com.android.tools.idea.gemini.SourceProjectType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.vfs.VirtualFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ImportProjectPlanTest {
  @Test
  fun `a plan comes back from its markdown, multi-line updates, criteria and times included`() {
    // The multi-line update, the criteria list and the colon inside a title all have to survive
    // the markdown round trip without merging into the step fields around them.
    val plan =
      ProjectPlan(
        "A notes app",
        "Lists notes; edits one.",
        listOf(
          PlanStep("Task_1_Theme", "Set up the theme", TaskStatus.COMPLETED, "Added colors.\nAdded typography.", listOf("Dark mode works", "Colors match"), durationMillis = 125_000),
          PlanStep("Task_2_List", "Show the list: newest first", TaskStatus.IN_PROGRESS, "Started", startTimeMillis = 1_700_000_000_000),
          PlanStep("Task_3_Edit", "Edit a note", TaskStatus.PENDING),
        ),
      )
    val markdown = plan.getMarkdown()
    val read = ProjectPlan.fromMarkdown(markdown)!!
    assertEquals(plan, read)
    // Start times and durations are asserted on their own, so a round trip that drops them fails
    // here. Step 1 has only a duration and step 2 only a start time.
    assertEquals(plan.steps.map { it.startTimeMillis to it.durationMillis }, read.steps.map { it.startTimeMillis to it.durationMillis })
    // The in-progress step is returned as the next one, ahead of the pending third step.
    assertEquals("Task_2_List", read.getNextStep()!!.id)
  }

  private object Source : SourceMigrationProfile {
    override val projectType = SourceProjectType.IOS
    override val frameworkNames = "UIKit"
    override val displayName = "iOS"
    override val description = "An iOS app"
    override val skills = listOf(MigrationSkillCategory.IOS)
    override fun isMatch(dir: VirtualFile) = true
    override fun extractProjectName(dir: VirtualFile) = null
    override fun extractPackageName(dir: VirtualFile) = null
    /**
     * The coder's extensions ask for DEPLOY, yet the test expects the configuration to leave it
     * out.
     */
    override val coderExtensions = SourceMigrationProfile.SubagentExtensions(setOf(ToolSetId.IMPORT_IOS_TOOLS, ToolSetId.DEPLOY))
    override val criticExtensions = SourceMigrationProfile.SubagentExtensions(setOf(ToolSetId.IMPORT_IOS_TOOLS))
  }

  @Test
  fun `the coder gets the source's tools but no device or user tools, and the critic keeps the device tools`() {
    val configuration = MigrationConfiguration(Source)
    // The source's import tools are merged with the common coder tools.
    assertTrue(configuration.coderTools.containsAll(setOf(ToolSetId.IMPORT_IOS_TOOLS, ToolSetId.CHECK_TODOS_AND_FIXMES, ToolSetId.NPA_RECALL)))
    // Device and user tools are removed from the coder's set even when the source profile asks for
    // them.
    assertFalse(ToolSetId.DEPLOY in configuration.coderTools || ToolSetId.ASK_USER in configuration.coderTools)
    // The critic keeps DEPLOY and also gets LIST_DEVICES, which its extension did not list.
    assertTrue(configuration.criticTools.containsAll(setOf(ToolSetId.IMPORT_IOS_TOOLS, ToolSetId.DEPLOY, ToolSetId.LIST_DEVICES)))
    // Skills come in the order common, source, then Android.
    assertEquals(listOf(MigrationSkillCategory.COMMON, MigrationSkillCategory.IOS, MigrationSkillCategory.ANDROID), configuration.skills)
  }
}
