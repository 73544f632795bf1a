/*
 * Registers the built-in tools by class, each under the tool set id it belongs to, when the
 * provider is constructed. Several ids hold more than one tool. RUN_SHELL_TOOL holds both the
 * command tool and the interactive shell tool, and READ_FILE holds both the file reader and the
 * file analyzer.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.plan.SetPlanStateTool
import com.google.aiplugin.agents.tools.read.ReadFileOutlineTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.search.CodeSearchTool
import com.google.aiplugin.agents.tools.search.FindDeclarationTool
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.shell.InteractShellTool
import com.google.aiplugin.agents.tools.shell.RunShellCommandTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.android.studio.ml.bot.StudioBotFlags

/** The agents' tools to read, search and change the project's files and to run commands in it. */
class BuiltInToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.READ_FILE, ReadFileTool::class)
    register(ToolSetId.READ_FILE_OUTLINE, ReadFileOutlineTool::class)
    register(ToolSetId.WRITE_FILE, com.google.aiplugin.agents.tools.write.WriteFileTool::class)
    register(ToolSetId.REPLACE_TEXT, com.google.aiplugin.agents.tools.write.ReplaceFileContentTool::class)
    register(ToolSetId.MULTI_REPLACE_FILE_CONTENT, com.google.aiplugin.agents.tools.write.MultiReplaceFileContentTool::class)
    register(ToolSetId.DELETE_FILE, com.google.aiplugin.agents.tools.write.DeleteFileTool::class)
    register(ToolSetId.LIST_FILES, ListFilesTool::class)
    register(ToolSetId.FIND_FILES, FindFilesTool::class)
    register(ToolSetId.GREP, GrepTool::class)
    register(ToolSetId.CODE_SEARCH, CodeSearchTool::class)
    register(ToolSetId.FIND_DECLARATION, FindDeclarationTool::class)
    register(ToolSetId.RUN_SHELL_TOOL, RunShellCommandTool::class)
    // Registered with a condition on the interactive shell flag, passed as the trailing lambda.
    register(ToolSetId.RUN_SHELL_TOOL, InteractShellTool::class) { StudioBotFlags.getInstance().isInteractiveShellToolEnabled() }
    register(ToolSetId.SET_PLAN_STATE, SetPlanStateTool::class)
    register(ToolSetId.WEB_SEARCH, com.google.aiplugin.agents.tools.read.ReadUrlTool::class)
    // The analyzer is read-only, like the reader it shares READ_FILE with.
    register(ToolSetId.READ_FILE, com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool::class)
  }
}
