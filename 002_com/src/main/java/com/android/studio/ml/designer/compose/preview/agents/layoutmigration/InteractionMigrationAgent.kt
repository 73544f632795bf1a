/*
 * Builds the configuration for a sub-agent that turns the behavior recorded in the functional
 * analysis report into gestures, drag-and-drop and animations in the migrated Compose files. It
 * resolves the same artifacts directory as FunctionalAnalysisAgent and points its instruction at
 * view_functional_analysis.md there, so it depends on that report having been written first. It
 * may build the project, so it gets BUILD_PROJECT and the broader execution permission list
 * instead of the scoped write list.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

/**
 * Helper object responsible for implementing interactions, drag-and-drop, and animations in migrated Compose.
 */
object InteractionMigrationAgent {
  fun create(project: Project): AgentConfiguration {
    // The directory is resolved the same way as in the analysis agent, so for the same project
    // both agents see an identical path.
    val reportPath =
      FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)

    // The report path is fixed into the text when the configuration is built. Nothing here checks
    // that the file exists, so running the analysis agent first is up to whoever calls these
    // tools.
    val interactionMigrationPrompt =
      """
      Objective: Read the `migrate-view-interactions` skill carefully. Apply the steps from the skill to implement the interactions, drag-and-drop gestures, and animations documented in `$reportPath/view_functional_analysis.md` into the target Compose UI files.
      """.trimIndent()

    // BUILD_PROJECT lets the agent compile its changes to the Compose code. That is why the
    // permissions below include execution rather than only file writes.
    return AgentConfigurations.customAgent(
      promptSections = PromptSectionOperationBuilder.build {
        replace(PromptSectionType.PERSONA, "You are an expert Android developer specializing in implementing complex user interactions, gestures, and animations in Jetpack Compose.")
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, interactionMigrationPrompt)
      },
      toolList =
        setOf(
          ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.LIST_FILES,
          ToolSetId.GREP,
          ToolSetId.BUILD_PROJECT,
        ),
      disableApproval = false,
      toolInfo =
        AgentToolInfo(
          name = "migrate_interactions_and_animations",
          shortDescription = "Implements gestures, drag-and-drop, and animations in migrated Compose code.",
          description = "Invokes the interaction migration agent to fully implement gestures, drag-and-drop, and animations in the migrated Jetpack Compose code, replacing stubs. Pass the paths to the migrated Compose file, legacy View class, and the functional analysis report.",
          resultDescription = "The result of the interaction migration, including the updated Compose code.",
        ),
      permissions = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
    )
  }
}
