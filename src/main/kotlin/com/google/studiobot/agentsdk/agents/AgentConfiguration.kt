/*
 * Builds AgentConfiguration values, whose constructor is internal, through AgentConfigurations.
 * Every customAgent overload ends in the first one. That overload fills in the defaults: no prompt
 * changes, no tool sets or sub-agents, no MCP tools, inheriting the parent's context, approval
 * kept on, no tool info and no permissions. The other overloads take other parameter shapes and
 * map onto the first only what an AgentConfiguration can hold. Arguments with no counterpart are
 * dropped, and inheritContext and includeMcpTools always keep their defaults there. For example,
 * tool sets {A, B} with disabled [B] become {A}.
 */
package com.google.studiobot.agentsdk.agents

import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * What an agent is: how it changes the default system prompt, the tool sets it may call, and the
 * sub-agents it may call as tools. A sub-agent is offered to its parent under [agentToolInfo].
 */
class AgentConfiguration internal constructor(
  val promptSectionOperations: Map<PromptSectionType, PromptSectionOp>,
  val toolSetIds: Set<ToolSetId>,
  val subAgents: List<AgentConfiguration>,
  val includeMcpTools: Boolean,
  /** Whether, as a sub-agent, it sees its parent's conversation before its task. */
  val inheritContext: Boolean,
  val disableApproval: Boolean,
  val agentToolInfo: AgentToolInfo?,
  val permissions: List<Permission>,
)

/** How a sub-agent is offered to its parent as a tool. */
data class AgentToolInfo(
  val name: String,
  val shortDescription: String,
  val description: String? = null,
  val resultDescription: String? = null,
)

/**
 * genericAgent differs from an empty customAgent only in using ToolSetId.defaultAgentToolList.
 */
object AgentConfigurations {
  /**
   * The full form the other overloads call. Named arguments change single defaults, so
   * customAgent(includeMcpTools = true) leaves everything else at its default.
   */
  fun customAgent(
    getSystemMessageParts: Map<PromptSectionType, PromptSectionOp> = emptyMap(),
    toolSetIds: Set<ToolSetId> = emptySet(),
    subAgents: List<AgentConfiguration> = emptyList(),
    includeMcpTools: Boolean = false,
    inheritContext: Boolean = true,
    disableApproval: Boolean = false,
    agentToolInfo: AgentToolInfo? = null,
    permissions: List<Permission> = emptyList(),
  ): AgentConfiguration =
    AgentConfiguration(getSystemMessageParts, toolSetIds, subAgents, includeMcpTools, inheritContext, disableApproval, agentToolInfo, permissions)

  /** An agent of [getSystemMessageParts] and [toolSetIds]; the logging, call-limit and update options of the maker's SDK have no effect here. */
  fun customAgent(
    getSystemMessageParts: Map<PromptSectionType, PromptSectionOp>,
    toolSetIds: Set<ToolSetId>,
    doNotLoggedToolNames: List<String>,
    enableConsecutiveFunctionCallLimit: Boolean,
    updateOnUserAction: Boolean,
  ): AgentConfiguration = customAgent(getSystemMessageParts, toolSetIds)

  /**
   * An agent of [systemInstructions] and [tools], offered under [toolInfo]. The agents here are configured whole,
   * so [subagentNames] (sub-agents looked up by name) name none, and skills stay in its prompt unless
   * [systemInstructions] remove them, whatever [supportSkills] says.
   */
  fun customAgent(
    systemInstructions: Map<PromptSectionType, PromptSectionOp>,
    tools: Set<ToolSetId>,
    subagentNames: List<String>,
    supportSkills: Boolean,
    toolInfo: AgentToolInfo?,
    toolPermissions: List<Permission>,
  ): AgentConfiguration = customAgent(getSystemMessageParts = systemInstructions, toolSetIds = tools, agentToolInfo = toolInfo, permissions = toolPermissions)

  /**
   * An agent of the prompt [sectionOperationProvider] and the tool sets [enabledTools] less [disabledTools], offered
   * under [agentToolInfo]; the agents here may always call tools several times in a turn, whatever
   * [allowMultipleCalls] says.
   */
  fun customAgent(
    sectionOperationProvider: Map<PromptSectionType, PromptSectionOp>,
    enabledTools: Set<ToolSetId>,
    disabledTools: List<ToolSetId>,
    allowMultipleCalls: Boolean,
    agentToolInfo: AgentToolInfo?,
  ): AgentConfiguration = customAgent(getSystemMessageParts = sectionOperationProvider, toolSetIds = enabledTools - disabledTools.toSet(), agentToolInfo = agentToolInfo)

  /** An agent of the prompt [promptSections] and the tool sets [toolList], offered under [toolInfo]. */
  fun customAgent(
    promptSections: Map<PromptSectionType, PromptSectionOp>,
    toolList: Set<ToolSetId>,
    disableApproval: Boolean,
    toolInfo: AgentToolInfo?,
    permissions: List<Permission>,
  ): AgentConfiguration =
    customAgent(getSystemMessageParts = promptSections, toolSetIds = toolList, disableApproval = disableApproval, agentToolInfo = toolInfo, permissions = permissions)

  /** The general-purpose agent: the default prompt and the default tools. */
  fun genericAgent(): AgentConfiguration = customAgent(toolSetIds = ToolSetId.defaultAgentToolList)
}
