/*
 * Builds the configuration for a sub-agent that writes a screenshot test for a layout, runs it on
 * a device and pulls the resulting images into the migration artifacts directory. Its instructions
 * come from a stored prompt template, generate_screenshot_test_rules, with the artifacts path
 * substituted in. Its tools start from the SDK's default agent tool list, remove five and add four
 * device, file and skill tools. It runs with the execution permission list because running tests
 * needs more than scoped writes.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

/**
 * Helper object responsible for creating screenshot tests and capturing screenshots.
 */
object ScreenshotAgent {
  fun create(project: Project): AgentConfiguration {
    // Resolving the path also creates the directory, so pulled screenshots have somewhere to go
    // before the agent runs.
    val artifactsPath =
      FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)
    // The template is looked up by key through the shared PromptManager instance on every call.
    val screenshotPromptTemplate =
      PromptManager.getInstance().getPrompt("generate_screenshot_test_rules")
    // This is plain text substitution, so every {{ARTIFACTS_PATH}} is replaced. If the template
    // has no such placeholder, the text passes through unchanged and carries no path.
    val screenshotPrompt = screenshotPromptTemplate
      .replace("{{ARTIFACTS_PATH}}", artifactsPath)

    // Inherit all default tools, but exclude some of them and add the screenshot-specific ones
    val baseTools =
      ToolSetId.defaultAgentToolList
        .minus(
          setOf(
            ToolSetId.RUN_SHELL_TOOL,
            ToolSetId.TASK,
            ToolSetId.RUN_JOURNEY,
            ToolSetId.GENERATE_VECTOR_DRAWABLE,
            ToolSetId.MATERIAL_SYMBOL_SEARCH,
          )
        )
        .plus(
          setOf(
            ToolSetId.ADB_PULL,
            ToolSetId.EXTRACT_TEST_OUTPUTS,
            ToolSetId.COPY_BINARY_FILE,
            ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
          )
        )

    // toolList takes the computed set. Because minus runs before plus, a tool listed in both sets
    // would still end up present.
    return AgentConfigurations.customAgent(
      promptSections = PromptSectionOperationBuilder.build {
        // Only the persona and system instructions are replaced. The instructions are the loaded
        // template rather than inline text as in the sibling agents.
        replace(PromptSectionType.PERSONA, "You are an expert Android QA engineer specializing in generating screenshot tests.")
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, screenshotPrompt)
      },
      toolList = baseTools,
      disableApproval = false,
      toolInfo =
        AgentToolInfo(
          name = "generate_screenshot_test",
          shortDescription = "Generates a screenshot test for a layout XML to capture its visual state.",
          description = "Invokes the screenshot test agent to generate a screenshot test, run it on a device, and pull the resulting screenshots. Pass the layout XML path.",
          resultDescription = "Paths to the generated screenshots.",
        ),
      permissions = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
    )
  }
}
