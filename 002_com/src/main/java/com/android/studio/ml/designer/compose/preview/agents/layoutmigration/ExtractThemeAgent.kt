/*
 * Builds the configuration for a sub-agent that carries the colors, fonts and theme attributes
 * used by an XML layout into the project's Compose theme. The factory follows three steps. It
 * writes a fixed, three-step instruction text. It overrides the persona and system-instruction
 * prompt sections with that text. It then exposes the agent as the extract_theme tool, with six
 * tool sets and the scoped write permission list from LayoutMigrationConstants. Unlike the other
 * agents in this package, it needs no Project, because its prompt contains no file path.
 */
package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Helper object responsible for extracting theme attributes and colors from XML layouts.
 */
object ExtractThemeAgent {
  /**
   * Builds a new configuration on every call, and the object keeps no state between calls.
   */
  fun create(): AgentConfiguration {
    // trimIndent removes the shared leading indentation of the raw string, so the numbered steps
    // reach the model flush-left. The steps ask for resource location, resource resolution and
    // skill reading, and toolList below grants the matching tool sets.
    val extractThemePrompt =
      """
      Objective: Extract and map all colors, fonts, and theme attributes used in the provided XML layout to the project's Compose theme.
      1. **Familiarization:** Invoke the `locate_android_resources` tool using the target XML layout path to discover exactly where the existing `themes.xml` and `colors.xml` are located before attempting to parse them for extraction. DO NOT search the workspace manually.
      2. **Implementation:** Read the `android-theme-extraction` skill carefully using `ui_tools_skills`, and use `resolve_resource` to resolve theme attributes and style parent hierarchies. Apply the steps from the skill to identify, trace, and implement all colors and themes from the target XML layouts into the project's Compose theme files.
      3. **Verification & Summary:** Verify that both light and dark theme palettes are mapped and return a concise summary of the extracted Compose theme tokens.
      """.trimIndent()

    // Each section is passed with replace, so the given persona and instructions take the place of
    // that section's content instead of being added to it.
    return AgentConfigurations.customAgent(
      promptSections = PromptSectionOperationBuilder.build {
        // The persona stays separate from the task steps, and only the system instructions carry
        // the numbered procedure.
        replace(PromptSectionType.PERSONA, "You are an expert Android developer specializing in theme extraction and Jetpack Compose styling.")
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, extractThemePrompt)
      },
      toolList =
        setOf(
          ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
          ToolSetId.LOCATE_ANDROID_RESOURCES,
          ToolSetId.RESOLVE_RESOURCE,
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.LIST_FILES,
        ),
      disableApproval = false,
      toolInfo =
        AgentToolInfo(
          name = "extract_theme",
          shortDescription = "Extracts theme attributes and resources from a layout XML and implements them in Compose.",
          description = "Invokes the theme extraction agent to identify, trace, and implement all colors and themes from the target XML layouts into the project's Compose theme files. Pass the layout XML path.",
          resultDescription = "The result of the theme extraction.",
        ),
      permissions = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
    )
  }
}
