/*
 * Draws the chat card of find_material_symbols_tool from its payload status: a grid of symbols
 * while waiting for a pick, then one status line for the pick, for no results or for an error, and
 * the running text for any other status.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.runtime.Composable
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.Text

/** The card of find_material_symbols_tool: the grid of symbols to pick from, then the pick. */
class FindMaterialSymbolsToolRenderer : ToolPayloadRenderer<MaterialIconSearchPayload<*>, MaterialIconSearchController> {
  /**
   * The payload's type argument is not checked, so any MaterialIconSearchPayload is drawn here.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is MaterialIconSearchPayload<*>

  /**
   * Each step gets its own controller for its grid.
   */
  override fun createController(project: Project, stepId: String, step: ToolCallStep, payload: MaterialIconSearchPayload<*>) =
    MaterialIconSearchController()

  @Composable
  override fun Render(payload: MaterialIconSearchPayload<*>, controller: MaterialIconSearchController) {
    // Statuses without a branch, Searching among them, fall to the running text.
    when (val status = payload.status) {
      is MaterialIconSearchStatus.WaitingForChoice -> SymbolChoiceGrid(status, payload, controller)
      is MaterialIconSearchStatus.Found -> SingleLineToolCall { Text("Picked ${status.iconName}") }
      is MaterialIconSearchStatus.NoResults -> SingleLineToolCall { Text("No matching Material Symbols") }
      is MaterialIconSearchStatus.Error -> SingleLineToolCall { Text("Material Symbols search failed: ${status.message}") }
      else -> SingleLineToolCall { Text(payload.runningDisplayText) }
    }
  }
}
