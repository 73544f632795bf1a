package com.google.studiobot.controller.querybox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.ui.V2Bundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link

/** Draws, over the query box, the files an agent changed in a conversation, to review one by one, keep or revert. */
@Service(Service.Level.PROJECT)
class ChangesDrawerService(private val project: Project) {
  @Composable
  fun Render(conversationId: String) {
    val conversation = ConversationManager.getInstance(project).getConversation(conversationId) ?: return
    // The changes are read again after each step of the conversation and after the user acts on them.
    conversation.state.collectAsState().value
    var acted by remember { mutableIntStateOf(0) }
    acted
    val changes = conversation.changes
    if (changes.isEmpty) return
    val scope = rememberCoroutineScope()
    Row(Modifier.padding(bottom = 6.dp).testTag("trajectory.changesDrawer"), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.changes.count", changes.size))
      // Each file opens in the editor with its changes to keep or reject one by one.
      val drawerState = AgentChangesDrawerState.getInstance(project)
      Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        drawerState.changesFor(conversationId).filter { it.changedFile.isModified }.forEach { change ->
          Link(change.file.name, onClick = { drawerState.reviewChange(change) })
        }
      }
      Link(V2Bundle.message("sml.studiobot.v2.trajectory.changes.keep"), onClick = { changes.clear(); acted++ })
      Link(V2Bundle.message("sml.studiobot.v2.trajectory.changes.revert"), onClick = { scope.launch { changes.restoreAll(); changes.clear(); acted++ } })
    }
  }

  companion object {
    fun getInstance(project: Project): ChangesDrawerService = project.getService(ChangesDrawerService::class.java)
  }
}
