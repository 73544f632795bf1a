/*
 * Provides one service per project whose composable shows a conversation's changed-files drawer.
 * The drawer is backed by the project's drawer state.
 */
package com.google.studiobot.controller.querybox

import androidx.compose.runtime.Composable
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawer
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Draws, over the query box, the drawer of the files an agent changed in a conversation, to review one by one, keep or revert. */
@Service(Service.Level.PROJECT)
class ChangesDrawerService(private val project: Project) {
  @Composable
  fun Render(conversationId: String) {
    // The drawer gets the conversation id together with the project's AgentChangesDrawerState
    // instance.
    AgentChangesDrawer(conversationId, AgentChangesDrawerState.getInstance(project))
  }

  companion object {
    /**
     * Returns the project's single instance of this project-level service.
     */
    fun getInstance(project: Project): ChangesDrawerService = project.getService(ChangesDrawerService::class.java)
  }
}
