/*
 * Maps the new-project agent's tool set ids to the tool classes that implement them, so agent
 * configurations listing these ids get these tools.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.GenerateImageTool
import com.android.studio.ml.npa.tools.ProjectDesignAgentTool
import com.android.studio.ml.npa.tools.RecallTool
import com.android.studio.ml.npa.tools.SavePlanStepsTool
import com.android.studio.ml.npa.tools.UpdateTaskTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** The tool sets of the new-project agent (the import agent's own are in ImportProjectAgentToolsProvider). */
class NewProjectAgentToolsProvider : AbstractToolsProvider() {
  /**
   * Registration runs in the constructor, so every instance holds all five mappings from
   * construction on.
   */
  init {
    register(ToolSetId.NPA_RECALL, RecallTool::class)
    register(ToolSetId.NPA_SAVE_PLAN_STEPS, SavePlanStepsTool::class)
    register(ToolSetId.NPA_PLAN, UpdateTaskTool::class)
    register(ToolSetId.PRODUCT_DESIGN_AGENT, ProjectDesignAgentTool::class)
    register(ToolSetId.NPA_GENERATE_IMAGE, GenerateImageTool::class)
  }
}
