package com.android.studio.ml.npa

import com.android.studio.ml.npa.import_.tools.QueryAssetMappingsTool
import com.android.studio.ml.npa.tools.CheckTodosAndFixmesTool
import com.android.studio.ml.npa.tools.ProjectDesignAgentTool
import com.android.studio.ml.npa.tools.RecallTool
import com.android.studio.ml.npa.tools.SavePlanStepsTool
import com.android.studio.ml.npa.tools.UpdateTaskTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** The tool sets of the new-project and import agents that are in the build. */
class NewProjectAgentToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.NPA_RECALL, RecallTool::class)
    register(ToolSetId.NPA_SAVE_PLAN_STEPS, SavePlanStepsTool::class)
    register(ToolSetId.NPA_PLAN, UpdateTaskTool::class)
    register(ToolSetId.PRODUCT_DESIGN_AGENT, ProjectDesignAgentTool::class)
    register(ToolSetId.CHECK_TODOS_AND_FIXMES, CheckTodosAndFixmesTool::class)
    register(ToolSetId.IMPORT_IOS_TOOLS, QueryAssetMappingsTool::class)
  }
}
