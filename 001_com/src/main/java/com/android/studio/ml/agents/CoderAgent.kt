/*
 * Builds the configuration for a coding agent from shared prompts loaded through PromptManager,
 * with caller overrides laid over the defaults. The coder gets the caller's tool sets plus an
 * optional skill tool set. It always receives an auditor sub-agent, placed ahead of any sub-agents
 * the caller supplies. The auditor has a fixed read, search and test tool set and its own persona
 * prompt. It shares the coder's MCP flag and pre-granted permissions, and each call reads the
 * prompts again and returns a new configuration.
 */
package com.android.studio.ml.agents

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/** Agent that implements code changes, refactorings, and feature tasks. */
object CoderAgent {
  /**
   * Every parameter has a default, so a bare call yields the stock coder; the toolInfo parameters
   * only fill the AgentToolInfo that describes this agent.
   */
  fun getAgentConfig(
    skillToolSetId: ToolSetId? = null,
    systemInstructionsOverride: String? = null,
    additionalInstructions: String? = null,
    tools: Set<ToolSetId> = ToolSetId.defaultAgentToolList,
    subAgents: List<AgentConfiguration> = emptyList(),
    toolInfoName: String = "coder_agent",
    toolInfoSummary: String =
      "Implements code changes, refactorings, and feature tasks.",
    toolInfoDescription: String? = null,
    toolInfoResultDescription: String? = null,
    preGrantedPermissions: List<Permission> = emptyList(),
    includeMcpTools: Boolean = false,
  ): AgentConfiguration {
    val promptManager = PromptManager.getInstance()
    val androidCommon =
      promptManager.getPrompt("common/android_project_common_prompt")

    val androidContext =
      promptManager.getPrompt("common/android_agent_context_and_guidelines")

    val coderRole =
      "You are a software engineer agent specializing in implementing and validating Android" +
        " application logic."

    // An override replaces the stored coder instructions outright rather than being added to them.
    val baseInstructions =
      systemInstructionsOverride ?: promptManager.getPrompt("common/coder_agent_instructions")

    // Null or whitespace-only extra instructions are ignored; otherwise they follow the base text
    // after a blank line, so base "A" and extra "B" give "A\n\nB".
    val finalSystemInstructions =
      if (additionalInstructions.isNullOrBlank()) {
        baseInstructions
      } else {
        "$baseInstructions\n\n$additionalInstructions"
      }
    // The skill tool set is added only when non-null, and because this is a set union, a skill
    // already in tools is not duplicated.
    val combinedTools = tools + setOfNotNull(skillToolSetId)

    // The auditor does not inherit the caller's tools; it gets this fixed list plus the skill tool
    // set when one is given, since setOfNotNull drops a null entry.
    val auditorTools = setOfNotNull(
        ToolSetId.READ_FILE_OUTLINE,
        ToolSetId.READ_FILE,
        ToolSetId.LIST_FILES,
        ToolSetId.FIND_FILES,
        ToolSetId.GREP,
        ToolSetId.CHECK_TODOS_AND_FIXMES,
        ToolSetId.RUN_TEST_WITH_COVERAGE,
        ToolSetId.KNOWLEDGE_BASE,
        skillToolSetId,
    )

    // The persona section is swapped for the auditor prompt and the system, domain and tool
    // instruction sections are removed, so none of the coder's instructions are carried into the
    // auditor.
    val auditorSubAgent = AgentConfigurations.customAgent(
        getSystemMessageParts =
            PromptSectionOperationBuilder.build {
                replace(
                    PromptSectionType.PERSONA,
                    promptManager.getPrompt("common/auditor_instructions"),
                )
                remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
                remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
        toolSetIds = auditorTools,
        includeMcpTools = includeMcpTools,
        inheritContext = false,
        agentToolInfo = AgentToolInfo(
            name = "audit_implementation",
            shortDescription = "Audit the implementation of the assigned task",
            description =
              "Performs a scoped verification of the specific task just implemented by the coder agent," +
              " checking functional completeness, test coverage (when in scope for the task)," +
              " and anti-TODO compliance across the touched files. Pass the exact assigned task" +
              " requirements and the list of created, modified, or deleted file paths.",
            resultDescription =
              "Detailed report on task-scoped functional completeness," +
              " test pass status, and any remaining TODOs or stubs.",
          ),
        permissions = preGrantedPermissions,
      )

    // The auditor is always first, followed by the caller's sub-agents in their given order.
    val finalSubAgents = buildList {
      add(auditorSubAgent)
      addAll(subAgents)
    }

    return AgentConfigurations.customAgent(
      getSystemMessageParts =
        PromptSectionOperationBuilder.build {
          // The persona joins the shared project prompt and the coder role with a blank line
          // between them.
          replace(
            PromptSectionType.PERSONA,
            "$androidCommon\n\n$coderRole",
          )
          replace(
            PromptSectionType.SYSTEM_INSTRUCTIONS,
            finalSystemInstructions,
          )
          replace(
            PromptSectionType.DOMAIN_INSTRUCTIONS,
            androidContext,
          )
        },
      toolSetIds = combinedTools,
      subAgents = finalSubAgents,
      includeMcpTools = includeMcpTools,
      inheritContext = false,
      agentToolInfo = AgentToolInfo(
        name = toolInfoName,
        shortDescription = toolInfoSummary,
        description = toolInfoDescription,
        resultDescription = toolInfoResultDescription,
      ),
      permissions = preGrantedPermissions,
    )
  }
}
