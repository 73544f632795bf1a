/*
 * Exposes an agent tool that hands Material icon lookup to a sub-agent instead of searching
 * directly. createHandler builds a Handler for each call. Its run method chooses the search tool
 * name depending on whether the MCP toolkit is enabled, and gathers the tool sets the sub-agent
 * may use. It then fills the material_symbol_search prompt template and passes the resulting
 * custom agent configuration to runAgent. Stored calls use an ImmutableSubAgentPayload, while a
 * running call supplies a LiveSubAgentPayload built from the current trajectory.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary = "Searches for a Material Icon matching the description.",
  description =
    "Searches for a Material Icon matching the description, returning its definition in Kotlin (ImageVector) or XML (VectorDrawable) format.\n\n" +
      "Pass all related keywords, synonyms, or candidate icon names in a single request (e.g., keywords = [\"mask\", \"theater_comedy\"]) to search across all terms at once instead of making multiple tool calls.\n\n" +
      "IMPORTANT: This tool automatically manages end-to-end icon discovery:\n" +
      "1. If a matching icon already exists in the project codebase, it is reused to avoid asset duplication.\n" +
      "2. Otherwise, it presents an interactive selection grid to the user to explicitly pick and download their preferred icon.\n\n" +
      "In BOTH cases, the returned icon is DEFINITIVE AND FINAL. Do NOT invoke this tool a second time or attempt to search for alternative icons after receiving a result.",
  examples = []
)
@ToolResult(
  description =
    "The final icon definition/path (either found in the project or explicitly selected and downloaded by the user). " +
      "This result is final—do NOT re-run the tool to find alternative icons."
)
internal class MaterialSymbolsSearchTool : Tool<MaterialSymbolsSearchArgs> {
  override val name = TOOL_NAME
  override val isReadOnly = false
  override val serializationId = "SubAgentPayload_MaterialSymbolsSearchTool_v1"
  /**
   * Wraps the args serializer, so a stored tool call carries its MaterialSymbolsSearchArgs inside
   * an ImmutableSubAgentPayload.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<MaterialSymbolsSearchArgs>> =
    ImmutableSubAgentPayload.serializer(MaterialSymbolsSearchArgs.serializer())

  /**
   * Each invocation gets its own Handler, which keeps that call's context and args for run.
   */
  override fun createHandler(context: ToolContext, args: MaterialSymbolsSearchArgs): ToolHandler {
    return Handler(context, args)
  }

  companion object {
    /**
     * Serves both as this tool's name and as the name in the sub-agent's AgentToolInfo.
     */
    const val TOOL_NAME = "material_symbol_search"
  }

  private class Handler(private val context: ToolContext, private val args: MaterialSymbolsSearchArgs) :
    AbstractSubAgentToolHandler() {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val isMcpEnabled = isUxAiToolkitMcpEnabled(context.project)
      // This name is written into the prompt. When MCP is enabled, search_icons is not added to
      // internalTools here, so it has to come from the MCP toolkit.
      val searchToolName = if (isMcpEnabled) "search_icons" else "find_material_symbols_tool"
      val downloadToolName = "download_material_symbol_tool"

      // Made mutable because FIND_MATERIAL_SYMBOLS is added below when MCP is off.
      val internalTools =
        setOf(ToolSetId.READ_FILE, ToolSetId.FIND_FILES, ToolSetId.CODE_SEARCH, ToolSetId.DOWNLOAD_MATERIAL_SYMBOL)
          .toMutableSet()

      // Without the MCP toolkit, the sub-agent searches with the built-in Material Symbols tool.
      if (!isMcpEnabled) {
        internalTools.add(ToolSetId.FIND_MATERIAL_SYMBOLS)
      }

      // Keywords are joined with single spaces, so ["mask", "theater_comedy"] becomes "mask
      // theater_comedy" and an empty list gives "". The same string fills {{QUERY}} and is the
      // sub-agent's input.
      val query = args.keywords.joinToString(" ")
      // Each replace swaps every literal occurrence of its placeholder, and any placeholder not
      // listed stays in the text as written. The filled template becomes the system instruction,
      // and the builder's name indicates it removes all other sections.
      val sectionProvider =
        PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
          PromptManager.getInstance()
            .getPrompt("material_symbol_search")
            .replace("{{QUERY}}", query)
            .replace("{{FORMAT}}", args.format)
            .replace("{{SEARCH_TOOL}}", searchToolName)
            .replace("{{DOWNLOAD_TOOL}}", downloadToolName)
        )

      // allowMultipleCalls is true, and the enabled set holds both search and download tools,
      // which the prompt names as separate steps.
      val agentConfig =
        AgentConfigurations.customAgent(
          sectionOperationProvider = sectionProvider,
          enabledTools = internalTools,
          disabledTools = emptyList(),
          allowMultipleCalls = true,
          agentToolInfo =
            AgentToolInfo(
              TOOL_NAME,
              "Searches for and downloads a Material Icon",
              "Searches local project files or prompts user selection for Material Icons. The result returned is final and must not be re-queried.",
              "The absolute file path or definition of the final resolved icon.",
            ),
        )

      // Built lazily from whatever trajectory runAgent supplies, and labelled with localized
      // running and completed descriptions for the timeline.
      val payloadProvider: (Trajectory) -> ToolCallPayload<MaterialSymbolsSearchArgs> = { currentTrajectory ->
        LiveSubAgentPayload(
          originalArgs = args,
          rootTrajectory = currentTrajectory,
          runningDescription = SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.running"),
          completedDescription = SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.completed"),
        )
      }

      // The sub-agent's final answer is what the caller receives, so nothing after this line
      // processes a result.
      runAgent(step, context, agentConfig, query, payloadProvider)
    }
  }
}
