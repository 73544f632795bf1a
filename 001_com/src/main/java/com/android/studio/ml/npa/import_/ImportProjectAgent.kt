/*
 * Assembles the agent configuration for importing a project from another platform into the target
 * project described by a MigrationConfiguration. Prompt texts from PromptManager, a migration
 * profile built from the source and target profiles, and the optional source extension
 * instructions are joined into system instructions, with the caller's initial instructions
 * appended last. These replace the persona and system sections and remove the domain section, and
 * the result is wrapped with a progress UI. It is then passed to AgentConfigurations.customAgent
 * together with a tool set, tool info and a permission list. Without a source profile, every
 * source-dependent part drops out and generic wording is used instead.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.progressui.withProgressUi
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Provides the default agent configuration for the Import Project feature.
 */
object ImportProjectAgent {

  /**
   * Creates an AgentConfiguration for a given [MigrationConfiguration].
   */
  fun createAgentConfig(
    migrationConfiguration: MigrationConfiguration,
    initialInstructions: String = ""
  ): AgentConfiguration {
    // A missing source gives null here, which selects the generic wording in both the description
    // and the tool info's short text below.
    val sourceDisplayName = migrationConfiguration.source?.displayName
    val targetName = migrationConfiguration.target.displayName
    val description = if (sourceDisplayName != null) {
      "Imports a project from $sourceDisplayName to $targetName"
    } else {
      "Imports a project from another platform to $targetName"
    }

    val promptManager = PromptManager.getInstance()
    // Prompts for the manager agent
    val androidProjectCommonPrompt = promptManager.getPrompt("common/android_project_common_prompt")
    // This rule comes first in the joined system instructions, so the agent reads it before every
    // other instruction.
    val pathSafetyRulePrompt = promptManager.getPrompt("importProject/path_safety_rule")

    val agentRole = promptManager.getPrompt("common/manager_agent_role")

    val managerInstructions = promptManager.getPrompt("importProject/manager_instructions")

    // Build the migration profile prompt; the source part is only added if a source profile is provided
    val migrationProfilePrompt = buildString {
        val sourceProfile = migrationConfiguration.source
        val targetProfile = migrationConfiguration.target

        if (sourceProfile != null) {
            // With the current constants this resolves to ".migration/import/source", the
            // directory the agent is told holds the existing app.
            val sourceDirectory = "${ImportProjectPromptConstants.IMPORT_MIGRATION_PROJECT_PATH}/${ImportProjectPromptConstants.IMPORT_SOURCE_DIRECTORY}"
            append("The goal is to migrate the existing ${sourceProfile.displayName} app located in the `$sourceDirectory` directory to this target project, mapping ${sourceProfile.frameworkNames} over to modern Android APIs, AndroidX, and Jetpack Compose. The `${sourceProfile.rootSkillName}` skill is the root skill in `<skills>`.")
            appendLine()
            appendLine()
        }
        // The target part is written whether or not a source exists, so this prompt is never
        // blank.
        append("Target Project Structure: ")
        append("${targetProfile.displayName}\n" +
                targetProfile.description)
    }

    // All four extension values are null when there is no source profile, which leaves the
    // aggregated text empty and adds no extra tools.
    val sourceAgentExtensions = migrationConfiguration.source?.sourceAnalysisExtensions
    val plannerExtensions = migrationConfiguration.source?.plannerExtensions
    val coderExtensions = migrationConfiguration.source?.coderExtensions
    val criticExtensions = migrationConfiguration.source?.criticExtensions

    // Null or blank extension instructions are dropped and the rest are separated by a blank line.
    // If none are left, the result is an empty string and the heading below is skipped.
    val aggregatedExtensionsInstructions = listOfNotNull(
      sourceAgentExtensions?.additionalInstructions,
      plannerExtensions?.additionalInstructions,
      coderExtensions?.additionalInstructions,
      criticExtensions?.additionalInstructions
    ).filter { it.isNotBlank() }.joinToString("\n\n")

    // Combine system instructions
    val baseSystemInstructions = listOfNotNull(
        pathSafetyRulePrompt,
        migrationProfilePrompt,
        managerInstructions,
        aggregatedExtensionsInstructions.takeIf { it.isNotEmpty() }?.let { "**Source Framework Guidelines & Profile Extensions**:\n$it" }
    ).filter { it.isNotBlank() }.joinToString("\n\n")

    // Non-empty caller instructions go after the base text under their own heading; otherwise the
    // base text is used unchanged.
    val systemInstructions = if (initialInstructions.isNotEmpty()) {
        "$baseSystemInstructions\n\n## MIGRATION CONTEXT & DIRECTIVES:\n$initialInstructions"
    } else {
        baseSystemInstructions
    }

    val agentPromptOperations = withProgressUi(
      PromptSectionOperationBuilder.build {
        // The persona is the shared Android project prompt followed by the manager role, separated
        // by a blank line.
        replace(PromptSectionType.PERSONA, "$androidProjectCommonPrompt\n\n$agentRole")
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
        // Remove any domain instructions
        remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
      },
      displayName = "Import Project"
    )

    // The mutable set merges the fixed tools with the configuration's and extensions' tools,
    // collapsing duplicates, and toSet hands over a read-only copy.
    return AgentConfigurations.customAgent(
      agentPromptOperations,
      mutableSetOf(
        ToolSetId.SET_PLAN_STATE,
        ToolSetId.NPA_RECALL,
        ToolSetId.WEB_SEARCH,
        ToolSetId.ASK_USER,
        ToolSetId.UPDATE_PROGRESS_UI,
        ToolSetId.READ_FILE_OUTLINE,
        ToolSetId.READ_FILE,
        ToolSetId.WRITE_FILE,
        ToolSetId.LIST_FILES,
        ToolSetId.FIND_FILES,
        ToolSetId.GREP,
        ToolSetId.KNOWLEDGE_BASE,
      ).apply {
        addAll(migrationConfiguration.coderTools)
        addAll(migrationConfiguration.criticTools)
        sourceAgentExtensions?.toolSetIds?.let { addAll(it) }
        plannerExtensions?.toolSetIds?.let { addAll(it) }
        coderExtensions?.toolSetIds?.let { addAll(it) }
        criticExtensions?.toolSetIds?.let { addAll(it) }
      }.toSet(),
      emptyList(),
      false,
      false,
      true,
      AgentToolInfo(
        "import_project",
        if (sourceDisplayName != null) "Imports a $sourceDisplayName project" else "Imports a project",
        description,
        null
      ),
      listOf(
        SharedPermissions.READ_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
        SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
        SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
        SharedPermissions.WEB_SEARCH_PERMISSION,
        SharedPermissions.READ_FILE_PERMISSION,
        SharedPermissions.EXECUTE_PERMISSION,
        SharedPermissions.DEVICE_ACCESS
      )
    )
  }
}
