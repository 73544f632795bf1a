/*
 * Builds the configuration for a planning agent that reads the project and writes a plan. It uses
 * the same shared PromptManager prompts as the coder, but with its own role text and instructions.
 * Its tool set is a fixed read, search and write list, plus an optional skill set and any extra
 * tool sets. Its prompt removes the project structure and tool instruction sections. Unlike the
 * coder, it adds no sub-agent of its own, and its tool name is fixed.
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

/**
 * Agent responsible for breaking down a development or migration task into smaller
 * sub-tasks and writing a structured implementation plan.
 */
object PlannerAgent {
  /**
   * Every parameter has a default; callers can extend the tools but cannot remove any of the fixed
   * six.
   */
  fun getAgentConfig(
    skillToolSetId: ToolSetId? = null,
    systemInstructionsOverride: String? = null,
    additionalTools: Set<ToolSetId> = emptySet(),
    subAgents: List<AgentConfiguration> = emptyList(),
    toolInfoSummary: String =
      "Creates and saves a structured implementation plan (implementation_plan.artifact.md)" +
        " based on prompt instructions and supporting research documents.",
    toolInfoDescription: String? = null,
    toolInfoResultDescription: String? = null,
    preGrantedPermissions: List<Permission> = emptyList(),
    includeMcpTools: Boolean = false,
  ): AgentConfiguration {
    val promptManager = PromptManager.getInstance()
    val androidCommon = promptManager.getPrompt("common/android_project_common_prompt")
    val androidContext = promptManager.getPrompt("common/android_agent_context_and_guidelines")
    val plannerRole =
      "You are a task planner agent. You are responsible for breaking down a development or" +
        " migration task into smaller, manageable sub-tasks and creating a structured" +
        " implementation plan."

    // An override replaces the stored planner instructions entirely; unlike the coder, there is no
    // way to append extra instructions.
    val plannerInstructions =
      systemInstructionsOverride ?: promptManager.getPrompt("common/planner_agent_instructions")

    // Built as a set, so extra tools that repeat a fixed one or the skill collapse to a single
    // entry.
    val tools =
      buildSet {
        addAll(
          setOf(
            ToolSetId.KNOWLEDGE_BASE,
            ToolSetId.READ_FILE,
            ToolSetId.WRITE_FILE,
            ToolSetId.LIST_FILES,
            ToolSetId.FIND_FILES,
            ToolSetId.GREP,
          ),
        )
        if (skillToolSetId != null) add(skillToolSetId)
        addAll(additionalTools)
      }

    val systemPromptSectionOverrides = PromptSectionOperationBuilder.build {
      replace(PromptSectionType.PERSONA, "$androidCommon\n\n$plannerRole")
      replace(PromptSectionType.SYSTEM_INSTRUCTIONS, plannerInstructions)
      replace(PromptSectionType.DOMAIN_INSTRUCTIONS, androidContext)
      // These two sections are removed for the planner only; the coder configuration leaves them
      // in place.
      remove(PromptSectionType.PROJECT_STRUCTURE)
      remove(PromptSectionType.TOOL_INSTRUCTIONS)
    }

    // Caller sub-agents are passed through unchanged, and the tool name stays planner_agent
    // whatever summary is given.
    return AgentConfigurations.customAgent(
      getSystemMessageParts = systemPromptSectionOverrides,
      toolSetIds = tools,
      subAgents = subAgents,
      includeMcpTools = includeMcpTools,
      inheritContext = false,
      agentToolInfo = AgentToolInfo(
        name = "planner_agent",
        shortDescription = toolInfoSummary,
        description = toolInfoDescription,
        resultDescription = toolInfoResultDescription,
      ),
      permissions = preGrantedPermissions,
    )
  }
}
