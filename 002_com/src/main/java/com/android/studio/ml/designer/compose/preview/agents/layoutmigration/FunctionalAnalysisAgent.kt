/*
 * Builds the configuration for a sub-agent that studies a legacy Activity or Fragment and its XML
 * layouts and writes a Markdown report on their behavior. The factory first resolves the project's
 * migration artifacts directory, which creates the directory if it is absent. It puts that path
 * into the instruction, so the report lands at a fixed file name. It then registers the agent as
 * the analyze_view_functionality tool, with code-navigation tools and scoped write permissions.
 * InteractionMigrationAgent reads the same file name under the same directory, so this agent's
 * output is that agent's input.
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
 * Helper object responsible for performing functional code analysis of Activities and Fragments.
 */
object FunctionalAnalysisAgent {
  fun create(project: Project): AgentConfiguration {
    // getArtifactsDirectory creates migration_artifacts if it is missing. toSystemIndependentName
    // turns backslashes into forward slashes, so a Windows path such as
    // C:\proj\migration_artifacts appears in the prompt as C:/proj/migration_artifacts.
    val reportPath =
      FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)

    // The report file name view_functional_analysis.md must match the name
    // InteractionMigrationAgent reads. Renaming it in only one place breaks the hand-off between
    // the two agents.
    val functionalAnalysisPrompt =
      """
      Objective: Read the `analyze-view-functionality` skill carefully. Apply the steps from the skill to analyze the functionality, logic, drag-and-drop interactions, and animations of the provided legacy View class and XML layouts, generating the report at `$reportPath/view_functional_analysis.md`.
      """.trimIndent()

    // The tool set is mostly for navigation and search (grep, outline, find files, find
    // declaration) so the agent can follow listeners and animation code. WRITE_FILE is included
    // only so it can produce the report.
    return AgentConfigurations.customAgent(
      promptSections = PromptSectionOperationBuilder.build {
        replace(PromptSectionType.PERSONA, "You are an expert Android developer specializing in code analysis, UI behavior reverse engineering, and mapping legacy Views to Jetpack Compose.")
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, functionalAnalysisPrompt)
      },
      toolList =
        setOf(
          ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.LIST_FILES,
          ToolSetId.GREP,
          ToolSetId.READ_FILE_OUTLINE,
          ToolSetId.RESOLVE_RESOURCE,
          ToolSetId.FIND_FILES,
          ToolSetId.FIND_DECLARATION,
        ),
      disableApproval = false,
      toolInfo =
        AgentToolInfo(
          name = "analyze_view_functionality",
          shortDescription = "Analyzes logic, drag-and-drop, and animations in View code and generates a report.",
          description = "Invokes the functional analysis agent to analyze the Java/Kotlin View code and XML layouts for behavior, drag-and-drop, and animations. Generates a report to guide the migration. Pass the paths to the View class (Activity/Fragment) and layout XML.",
          resultDescription = "The generated functional analysis report path.",
        ),
      permissions = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
    )
  }
}
