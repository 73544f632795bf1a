/*
 * Registers UpdateProgressUiTool under the UPDATE_PROGRESS_UI tool set id as soon as the provider
 * is constructed.
 */
package com.google.studiobot.agentsdk.progressui

import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the update_progress_ui tool as the UPDATE_PROGRESS_UI tool set. */
class ProgressUiToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.UPDATE_PROGRESS_UI, UpdateProgressUiTool::class)
  }
}
