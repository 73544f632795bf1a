/*
 * Builds the agent configuration used to make a project compile again after its dependencies are
 * upgraded. Three tool names are resolved through the descriptor and placed into a workflow
 * prompt, which is combined with a persona and domain notes as prompt section operations. For
 * built-in descriptors, the workflow replaces the system instructions and gains a
 * completion-signal mandate. Other descriptors have it appended, without that mandate. The tool
 * set starts from the defaults, drops the build-project tool and adds the assemble and
 * release-notes tools.
 */
package com.android.studio.ml.gradle.updatedeps

import com.google.studiobot.agentsdk.acp.dialect.resolveAcpToolName
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Holds no state, so each call builds a new configuration from the given descriptor alone.
 */
object AutonomousUpgradeAgentV2 {

  /**
   * Creates an agent configuration for the autonomous upgrade agent.
   *
   * This configuration includes a system prompt designed for dependency migration and the
   * tool sets for assembling the project and retrieving release notes.
   *
   * @param agentDescriptor The descriptor for the agent.
   * @return A [AgentConfiguration] containing the prompt operations and tools.
   */
  fun createConfiguration(agentDescriptor: AgentDescriptor = NON_ACP_AGENT_DESCRIPTOR): AgentConfiguration {

    // The workflow text below quotes these resolved names rather than the raw ids, so the prompt
    // names each tool as this descriptor resolves it.
    val assembleToolName = agentDescriptor.resolveAcpToolName("gradle_assemble_all")
    val syncToolName = agentDescriptor.resolveAcpToolName("gradle_sync")
    val releaseNotesToolName = agentDescriptor.resolveAcpToolName("release_notes")

    // The leading newline puts this bullet on its own line after the Conventions item. Its lines
    // carry no '|' margin, so trimMargin leaves the four-space continuation indent untouched.
    // Non-built-in agents get an empty string, so the Conventions bullet simply ends there.
    val chatModeMandate = if (agentDescriptor.isBuiltIn) {
      "\n-   **Task Completion Signal:** Sending text content without a function\n    call is interpreted as the final output and completes the task."
    } else {
      ""
    }

    // trimMargin removes everything up to and including each leading '|' and drops the blank first
    // and last lines. Lines marked only with '|' therefore survive as empty lines separating the
    // sections.
    val userSystemInstructions = """
      |# Primary Objective:
      |Adapt the project's source code to be compatible with the updated
      |dependencies.
      |
      |## Task Workflow:
      |1.  Use the '${assembleToolName}' tool to verify if the project compiles (prefer this IDE tool over running `./gradlew` via shell commands).
      |2.  If the build passes, **stop all further work**.
      |3.  If the build fails (compilation errors in app or tests), use your
      |    knowledge and tools to investigate dependency changes that could
      |    be the cause. Use this information to attempt a fix. Repeat this
      |    build-and-fix loop until the project builds successfully.
      |4.  After a successful build, invoke the '${syncToolName}' tool to
      |    synchronize the IDE, report the final result of the sync,
      |    and stop.
      |5.  If all build issues cannot be fixed after 15 iterations,
      |    summarize the remaining issues and stop. Do not trigger a sync.
      |
      |## Core Mandates:
      |-   **API Adaptation:** When fixing compilation errors, your priority
      |    is to adapt the source code to use the new APIs. Do not simply
      |    remove functionality to make the app compile. First, analyze
      |    what has changed in the library to cause the failure, then
      |    implement the ideal solution using the newer APIs while
      |    preserving all existing functionality.
      |
      |-   **Release Notes:** If you want to find the changes in API of
      |    the updated dependencies, you can call the '${releaseNotesToolName}'
      |    tool to request for any release note documentation for the
      |    libraries whose update might have caused the build to fail.
      |
      |-   **Style & Structure:** Mimic the style (formatting, naming),
      |    structure, framework choices, and architectural patterns of
      |    existing code in the project.
      |
      |-   **Conventions:** Rigorously adhere to existing project conventions
      |    when reading or modifying code. Analyze surrounding code, tests,
      |    and configuration first.$chatModeMandate
      |
      |-   **Autonomy:** Do not interrupt the process to ask for clarifying
      |    questions. You must proceed autonomously with the best available
      |    information.
    """.trimMargin()

    // The system instructions section is replaced for built-in agents and appended to otherwise,
    // while the persona and domain instructions are always replaced.
    val promptOperations = PromptSectionOperationBuilder.build {
      // SystemInstructions
      if (agentDescriptor.isBuiltIn) {
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, userSystemInstructions)
      } else {
        append(PromptSectionType.SYSTEM_INSTRUCTIONS, userSystemInstructions)
      }

      // Persona
      replace(
        PromptSectionType.PERSONA,
        "You are an expert Android developer specializing in library migrations and SDK upgrades."
      )

      // Domain Instructions
      replace(
        PromptSectionType.DOMAIN_INSTRUCTIONS, """
        ## Migration Best Practices
        * **Dependency Analysis:** Always check build files for version conflicts and transitive dependencies.
        * **Incremental Upgrades:** Prioritize stability and following official migration paths.
      """.trimIndent()
      )
    }

    // Define Tool Set
    // Start with default tools and remove the one we want to replace
    val toolSet = ToolSetId.defaultAgentToolList - setOf(ToolSetId.BUILD_PROJECT)

    // Add our targeted tools
    val finalToolSet = toolSet + setOf(
      ToolSetId.ASSEMBLE_PROJECT,
      ToolSetId.RELEASE_NOTES
    )

    // Pairs the prompt operations with the adjusted tool set, which includes the assemble and
    // release-notes tools the prompt tells the agent to call.
    return AgentConfigurations.customAgent(
      getSystemMessageParts = promptOperations,
      toolSetIds = finalToolSet
    )
  }
}
