/*
 * Builds the agent configurations of the new-project flow. createAgentConfig assembles a manager
 * agent whose prompt is wrapped with a progress UI and which reaches the planner, coder and critic
 * as sub-agents. productDesignAgentConfig is the separate designer agent. Each agent gets only the
 * tool sets listed for it, and the manager carries the file, execute and device permissions.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.agents.CoderAgent
import com.android.studio.ml.agents.PlannerAgent
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.progressui.withProgressUi
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * The new-project agent: a manager that has the `product_design_agent` write the brief, the planner save the plan
 * (`.agent/plan.md`), and the coder and critic build and check the app, driving the plan with its plan tool.
 */
object NewProjectAgentV2 {
  /** The product designer that `product_design_agent` runs: a brief of features, tech stack and a design image. */
  val productDesignAgentConfig: AgentConfiguration
    get() =
      AgentConfigurations.customAgent(
        getSystemMessageParts = PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT),
        toolSetIds = setOf(ToolSetId.READ_FILE, ToolSetId.NPA_GENERATE_IMAGE),
        agentToolInfo = AgentToolInfo(name = "product_designer", shortDescription = "Writes a project brief", description = null, null),
      )

  /**
   * Creates new configuration objects on every call; NewProjectAgentStarter calls it once per
   * created project.
   */
  fun createAgentConfig(): AgentConfiguration {
    // Overrides the persona and system instruction sections and drops the domain and tool
    // instruction sections, so the critic and manager see only the prompts given here.
    fun sections(persona: String, instructions: String) =
      PromptSectionOperationBuilder.build {
        replace(PromptSectionType.PERSONA, persona)
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, instructions)
        remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
        remove(PromptSectionType.TOOL_INSTRUCTIONS)
      }
    // The planner's system instructions are the common planner prompt plus plan-generation
    // guidance, separated by a blank line, and it may also save plan steps and recall.
    val planner =
      PlannerAgent.getAgentConfig(
        systemInstructionsOverride = PromptConstants.ANDROID_PROJECT_PLANNER_COMMON_PROMPT + "\n\n" + PromptConstants.PLANNER_AGENT_PLAN_GENERATION_GUIDANCE,
        additionalTools = setOf(ToolSetId.NPA_SAVE_PLAN_STEPS, ToolSetId.NPA_RECALL),
      )
    val coder =
      CoderAgent.getAgentConfig(
        systemInstructionsOverride = PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS,
        additionalInstructions = PromptConstants.CODER_AGENT_VISUAL_IMPLEMENTATION_GUIDELINE,
        tools = ToolSetId.defaultAgentToolList + setOf(ToolSetId.NPA_GENERATE_IMAGE, ToolSetId.NPA_RECALL, ToolSetId.CHECK_TODOS_AND_FIXMES) - ToolSetId.ASK_USER,
      )
    // The critic works on devices (deploy, logcat, screenshots, input) and can read, search and
    // build the project.
    val critic =
      AgentConfigurations.customAgent(
        getSystemMessageParts = sections(PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + PromptConstants.CRITIC_AGENT_ROLE, PromptConstants.CRITIC_AGENT_SYSTEM_INSTRUCTIONS),
        toolSetIds = setOf(ToolSetId.LIST_DEVICES, ToolSetId.CONNECT_DEVICE, ToolSetId.DEPLOY, ToolSetId.LOGCAT, ToolSetId.SCREENSHOT, ToolSetId.UI_STATE,
          ToolSetId.ADB_SHELL_INPUT, ToolSetId.WAIT, ToolSetId.READ_FILE, ToolSetId.LIST_FILES, ToolSetId.GREP, ToolSetId.BUILD_PROJECT, ToolSetId.NPA_RECALL),
        agentToolInfo = AgentToolInfo(name = "critic_agent", shortDescription = "Deploys, runs and checks the app on a device.", description = null, null),
      )
    // The manager may ask the user, search the web and update the progress UI titled New Project,
    // alongside running the design, plan and recall tools.
    return AgentConfigurations.customAgent(
      getSystemMessageParts =
        withProgressUi(
          sections(PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + PromptConstants.MANAGER_AGENT_ROLE, PromptConstants.MANAGER_AGENT_SYSTEM_INSTRUCTIONS),
          "New Project",
        ),
      agentToolInfo = AgentToolInfo(name = "new_project", shortDescription = "Builds a new Android app", description = "Builds a new Android app from the user's description and images", null),
      toolSetIds = setOf(ToolSetId.PRODUCT_DESIGN_AGENT, ToolSetId.NPA_PLAN, ToolSetId.NPA_RECALL, ToolSetId.ASK_USER, ToolSetId.UPDATE_PROGRESS_UI, ToolSetId.WEB_SEARCH),
      subAgents = listOf(planner, coder, critic),
      permissions =
        listOf(
          SharedPermissions.READ_PROJECT_FILE_PERMISSION,
          SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
          SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
          SharedPermissions.READ_FILE_PERMISSION,
          SharedPermissions.EXECUTE_PERMISSION,
          SharedPermissions.DEVICE_ACCESS,
        ),
    )
  }
}
