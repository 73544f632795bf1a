/*
 * Builds the agent setup for importing a project from another platform into an Android target. The
 * setup is a manager agent plus the sub-agents it can delegate to, with prompt text drawn from
 * PromptManager and shaped by a MigrationConfiguration. createAgentConfig assembles the manager's
 * persona and system instructions, then calls createSubAgents. That method builds the source
 * analysis, planner, coder, critic and tradeoff-gathering agents; the coder has its own
 * icon-designer sub-agent. The nullable source profile drives most of the variation: when present
 * it adds migration context, source-specific instructions and extra tool sets, and when null
 * generic wording is used instead.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.agents.CoderAgent
import com.android.studio.ml.agents.PlannerAgent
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
 * Holds no state; every call asks PromptManager.getInstance() for its prompts again, and
 * createAgentConfig is the only public entry point.
 */
object ImportProjectAgent {

  /**
   * Returns the manager agent configuration. Its sub-agents come from createSubAgents using the
   * same migrationConfiguration, so source and target stay consistent across the whole agent tree.
   */
  fun createAgentConfig(
    migrationConfiguration: MigrationConfiguration,
    initialInstructions: String = "",
  ): AgentConfiguration {
    // The source profile may be null, while the target is always read directly, so a target is
    // required.
    val sourceProfile = migrationConfiguration.source
    val sourceName = sourceProfile?.displayName
    val targetName = migrationConfiguration.target.displayName

    // With a source named Foo, the short description reads "Imports a Foo project"; with no source
    // it falls back to "Imports a project".
    val description =
      if (sourceName != null) "Imports a $sourceName project" else "Imports a project"
    val toolDescription =
      if (sourceName != null) {
        "Imports a project from $sourceName to $targetName"
      } else {
        "Imports a project from another platform to $targetName"
      }

    val promptManager = PromptManager.getInstance()

    val androidProjectCommonPrompt =
      promptManager.getPrompt("common/android_project_common_prompt")
    val pathSafetyRule = promptManager.getPrompt("importProject/path_safety_rule")
    val managerAgentRole = promptManager.getPrompt("common/manager_agent_role")
    val managerInstructions = promptManager.getPrompt("importProject/manager_instructions")

    // The paragraph about the source app and its `.migration/import/source` directory appears only
    // when a source profile exists. The target structure heading and description are appended in
    // every case.
    val migrationProfileContext = buildString {
      if (sourceProfile != null) {
        val sourceMigrationPath = ".migration/import/source"
        append(
          "The goal is to migrate the existing ${sourceProfile.displayName} app located in " +
            "the `$sourceMigrationPath` directory to this target project, mapping " +
            "${sourceProfile.frameworkNames} over to modern Android APIs, AndroidX, and " +
            "Jetpack Compose. The `${sourceProfile.rootSkillName}` skill is the root skill in " +
            "`ui_tools_skills` (available to your sub-agents).\n\n"
        )
      }
      append(
        "Target Project Structure: ${migrationConfiguration.target.displayName}\n" +
          migrationConfiguration.target.description
      )
    }

    // Blank prompts are dropped before joining, so a missing prompt leaves no stray empty
    // paragraph. If pathSafetyRule is blank, for example, the result is just the migration context
    // and manager instructions separated by one blank line.
    val baseSystemInstructions =
      listOf(pathSafetyRule, migrationProfileContext, managerInstructions)
        .filter { it.isNotBlank() }
        .joinToString("\n\n")

    // The check is isNotEmpty rather than isNotBlank, so whitespace-only initialInstructions still
    // adds the MIGRATION CONTEXT & DIRECTIVES heading.
    val systemInstructions =
      if (initialInstructions.isNotEmpty()) {
        buildString {
          append(baseSystemInstructions)
          append("\n\n## MIGRATION CONTEXT & DIRECTIVES:\n")
          append(initialInstructions)
        }
      } else {
        baseSystemInstructions
      }

    // The section operations are wrapped by withProgressUi under the label "Import Project"; the
    // sub-agents' operations are passed without that wrapper.
    return AgentConfigurations.customAgent(
      getSystemMessageParts =
        withProgressUi(
          PromptSectionOperationBuilder.build {
            // The persona joins the common Android project prompt and the manager role with a
            // blank line; neither part is filtered for blankness.
            replace(PromptSectionType.PERSONA, "$androidProjectCommonPrompt\n\n$managerAgentRole")

            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
            // Domain, skills and tool instruction sections are removed for the manager. Its tool
            // sets hold no file tools, so file work is left to the sub-agents.
            remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
            remove(PromptSectionType.SKILLS)
            remove(PromptSectionType.TOOL_INSTRUCTIONS)
          },
          "Import Project",
        ),
      agentToolInfo =
        AgentToolInfo(
          name = "import_project",
          shortDescription = description,
          description = toolDescription,
          null,
        ),
      toolSetIds =
        setOf(
          ToolSetId.SET_PLAN_STATE,
          ToolSetId.NPA_RECALL,
          ToolSetId.WEB_SEARCH,
          ToolSetId.ASK_USER,
          ToolSetId.UPDATE_PROGRESS_UI,
        ),
      subAgents = createSubAgents(migrationConfiguration),
      permissions =
        listOf(
          SharedPermissions.READ_PROJECT_FILE_PERMISSION,
          SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
          SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
          SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
          SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
          SharedPermissions.WEB_SEARCH_PERMISSION,
          SharedPermissions.READ_FILE_PERMISSION,
          SharedPermissions.EXECUTE_PERMISSION,
          SharedPermissions.DEVICE_ACCESS,
        ),
    )
  }

  /**
   * Builds the sub-agent list that the manager can call. The icon designer is created here but is
   * attached only to the coder, not returned.
   */
  private fun createSubAgents(
    migrationConfiguration: MigrationConfiguration
  ): List<AgentConfiguration> {
    val promptManager = PromptManager.getInstance()
    val androidProjectCommonPrompt =
      promptManager.getPrompt("common/android_project_common_prompt")
    val androidAgentContextAndGuidelines =
      promptManager.getPrompt("common/android_agent_context_and_guidelines")
    val androidReporteeReportingGuidance =
      promptManager.getPrompt("common/android_reportee_reporting_guidance")
    val pathSafetyRule = promptManager.getPrompt("importProject/path_safety_rule")

    val sourceProfile = migrationConfiguration.source
    // Joined with a single newline, not a blank line, and without blank filtering; both the coder
    // and planner instructions reuse this text.
    val combinedContextGuidance =
      listOf(
          promptManager.getPrompt("common/project_template_explanation"),
          migrationConfiguration.targetExplanationBullet,
        )
        .joinToString("\n")

    // Icon designer sub-agent
    val appIconDesignerOverrides =
      PromptSectionOperationBuilder.build {
        // The icon designer keeps only a persona. It is the only agent here that also removes the
        // PROJECT_STRUCTURE section.
        replace(
          PromptSectionType.PERSONA,
          promptManager.getPrompt("importProject/app_icon_designer_common_prompt"),
        )
        remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
        remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
        remove(PromptSectionType.PROJECT_STRUCTURE)
        remove(PromptSectionType.SKILLS)
        remove(PromptSectionType.TOOL_INSTRUCTIONS)
      }
    // Has file read, edit and search tools plus image generation, but no build or device tools.
    val appIconDesignerAgent =
      AgentConfigurations.customAgent(
        getSystemMessageParts = appIconDesignerOverrides,
        toolSetIds =
          setOf(
            ToolSetId.READ_FILE_OUTLINE,
            ToolSetId.READ_FILE,
            ToolSetId.WRITE_FILE,
            ToolSetId.REPLACE_TEXT,
            ToolSetId.MULTI_REPLACE_FILE_CONTENT,
            ToolSetId.LIST_FILES,
            ToolSetId.FIND_FILES,
            ToolSetId.GREP,
            ToolSetId.NPA_GENERATE_IMAGE,
          ),
        agentToolInfo =
          AgentToolInfo(
            name = "app_icon_agent",
            shortDescription = "Generate an adaptive app icon",
            description = null,
            null,
          ),
      )

    // Coder agent, which can delegate to the icon designer
    val importCoderExtensions = sourceProfile?.coderExtensions
    // Null extension instructions are dropped first, then blank ones, then the rest are joined
    // with blank lines. The coder's tools come from migrationConfiguration.coderTools rather than
    // a fixed set.
    val importCoderAgent =
      CoderAgent.getAgentConfig(
        skillToolSetId = ToolSetId.IMPORT_PROJECT_UI_TOOLS_SKILLS,
        additionalInstructions =
          listOf(
              pathSafetyRule,
              combinedContextGuidance,
              promptManager.getPrompt("importProject/coder_instructions"),
              importCoderExtensions?.additionalInstructions,
            )
            .filterNotNull()
            .filter { it.isNotBlank() }
            .joinToString("\n\n"),
        tools = migrationConfiguration.coderTools,
        subAgents = listOf(appIconDesignerAgent),
      )

    // Critic Agent
    val criticExtensions = sourceProfile?.criticExtensions
    // The critic's tool sets come from migrationConfiguration.criticTools.
    val criticAgent =
      AgentConfigurations.customAgent(
        getSystemMessageParts =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "$androidProjectCommonPrompt\n\n" +
                promptManager.getPrompt("common/critic_agent_role"),
            )
            // listOfNotNull drops a missing extension but keeps blank strings, unlike the manager,
            // coder and planner lists, which also filter blanks.
            replace(
              PromptSectionType.SYSTEM_INSTRUCTIONS,
              listOfNotNull(
                  androidReporteeReportingGuidance,
                  pathSafetyRule,
                  promptManager.getPrompt("importProject/critic_instructions"),
                  criticExtensions?.additionalInstructions,
                )
                .joinToString("\n\n"),
            )
            // Among the agents built directly with customAgent here, the critic is the only one
            // that keeps a domain section, filled with the shared Android context and guidelines.
            replace(PromptSectionType.DOMAIN_INSTRUCTIONS, androidAgentContextAndGuidelines)
            remove(PromptSectionType.SKILLS)
            remove(PromptSectionType.TOOL_INSTRUCTIONS)
          },
        toolSetIds = migrationConfiguration.criticTools,
        agentToolInfo =
          AgentToolInfo(
            name = "critic_agent",
            shortDescription =
              "Runs the critic_agent, which has all " +
                "the necessary tools for Android app quality assurance and " +
                "UI analysis. This agent deploys, runs and tests the app on device.",
            description = null,
            null,
          ),
      )

    // Its persona is written inline rather than loaded from PromptManager, and ASK_USER is its
    // only tool set. The SKILLS section is not removed for this agent.
    val gatherTradeoffsAgent =
      AgentConfigurations.customAgent(
        getSystemMessageParts =
          PromptSectionOperationBuilder.build {
            replace(
              PromptSectionType.PERSONA,
              "$androidProjectCommonPrompt\n\n$androidReporteeReportingGuidance\n\n" +
                "You are a tradeoff gathering agent. Your only goal is to interact with the " +
                "user in Guided Mode to gather their preferences on specific technical " +
                "tradeoffs or implementation details.\n" +
                "This tool should NOT be used in Autonomous Mode.\n" +
                "Use the ask_user tool repeatedly to present options to the user until all " +
                "necessary questions have been answered.\n" +
                "Once you have gathered all the required information, summarize the user's " +
                "choices and report them back to the manager.",
            )
            // Only the persona remains among these sections, so the tradeoff rules above are its
            // whole role text.
            remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
            remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
            remove(PromptSectionType.TOOL_INSTRUCTIONS)
          },
        toolSetIds = setOf(ToolSetId.ASK_USER),
        agentToolInfo =
          AgentToolInfo(
            name = "gather_tradeoffs_agent",
            shortDescription =
              "Gather user responses about the tradeoffs and implementation " +
                "tradeoffs by using the AskUserTool repeatedly until all the " +
                "questions have been answered.",
            description = null,
            null,
          ),
      )

    // Source Analysis Agent
    val sourceAnalysisExtensions = sourceProfile?.sourceAnalysisExtensions
    val sourceAnalysisAgent =
      AgentConfigurations.customAgent(
        getSystemMessageParts =
          PromptSectionOperationBuilder.build {
            // Fetched inside the builder lambda, so the lookup happens while the operations are
            // built.
            val sourceAnalysisInstructions =
              promptManager.getPrompt("importProject/source_analysis_instructions")
            replace(
              PromptSectionType.PERSONA,
              "You are a source analysis agent specializing in source project" +
                " analysis and feature specification generation for application migration.",
            )
            // Reads the reportee guidance prompt again instead of reusing
            // androidReporteeReportingGuidance; the key is the same.
            replace(
              PromptSectionType.SYSTEM_INSTRUCTIONS,
              listOfNotNull(
                  promptManager.getPrompt("common/android_reportee_reporting_guidance"),
                  pathSafetyRule,
                  sourceAnalysisInstructions,
                  sourceAnalysisExtensions?.additionalInstructions,
                )
                .joinToString("\n\n"),
            )
            remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
            remove(PromptSectionType.SKILLS)
            remove(PromptSectionType.TOOL_INSTRUCTIONS)
          },
        agentToolInfo =
          AgentToolInfo(
            name = "source_analysis_agent",
            shortDescription =
              "Analyzes source project files and generates the feature specification markdown file.",
            description = null,
            null,
          ),
        toolSetIds =
          buildSet {
            // File reading, writing and searching tool sets are always granted, even when no
            // source profile exists.
            addAll(
              setOf(
                ToolSetId.READ_FILE_OUTLINE,
                ToolSetId.READ_FILE,
                ToolSetId.WRITE_FILE,
                ToolSetId.LIST_FILES,
                ToolSetId.FIND_FILES,
                ToolSetId.GREP,
              )
            )
            // The UI tools skills set is added only for a known source, since the root skill is
            // named by that profile.
            if (sourceProfile != null) {
              add(ToolSetId.IMPORT_PROJECT_UI_TOOLS_SKILLS)
            }
            // Extra tool sets from the profile's source analysis extensions are merged in, and the
            // set removes any duplicates.
            if (sourceProfile != null) {
              sourceProfile.sourceAnalysisExtensions?.toolSetIds?.let { extraToolSets ->
                addAll(extraToolSets)
              }
            }
          },
      )

    // Planner Agent
    val plannerAgent =
      PlannerAgent.getAgentConfig(
        skillToolSetId = ToolSetId.IMPORT_PROJECT_UI_TOOLS_SKILLS,
        systemInstructionsOverride =
          listOfNotNull(
              pathSafetyRule,
              combinedContextGuidance,
              promptManager.getPrompt("common/planner_agent_instructions"),
              promptManager.getPrompt("importProject/planner_instructions"),
              sourceProfile?.plannerExtensions?.additionalInstructions,
            )
            .filter { it.isNotBlank() }
            .joinToString("\n\n"),
        additionalTools = sourceProfile?.plannerExtensions?.toolSetIds.orEmpty(),
      )

    // Returned in this order: source analysis, planner, coder, critic, tradeoff gathering. The
    // icon designer is absent because it is reachable only through the coder.
    return listOf(
      sourceAnalysisAgent,
      plannerAgent,
      importCoderAgent,
      criticAgent,
      gatherTradeoffsAgent,
    )
  }
}
