/*
 * Builds the two top-bar menus of the trajectory view. Each is an icon button that flips a
 * remembered expanded flag; while the flag is set, a TrajectoryPopupMenu aligned to the button's
 * end is shown, and dismissing it clears the flag. A choice is only sent to onEvent as a
 * TrajectoryEvent. Which item is selected comes back in the next state through isSelected.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.AgentSelectorUiState
import com.google.studiobot.ui.ConversationActivityState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The recent conversations: a button that lists them; choosing one shows it. The button tells of activity elsewhere. */
@Composable
internal fun RecentConversationsMenu(state: TopBarUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  // Kept in this composition only and with no key, so new states leave an open menu open.
  var expanded by remember { mutableStateOf(false) }
  val label = V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations")
  Box {
    Tooltip(tooltip = { Text(label) }) {
      IconButton(onClick = { expanded = !expanded }, modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(AllIconsKeys.Vcs.History, label, Modifier.size(16.dp))
          // A badge for the current conversation. Waiting for the user wins with a warning;
          // otherwise running or an unread response shows a note; else no badge shows.
          when {
            state.status == ConversationStatus.WAITING_FOR_USER -> Icon(AllIconsKeys.General.Warning, null, Modifier.size(12.dp))
            state.status == ConversationStatus.RUNNING || state.hasUnreadResponse -> Icon(AllIconsKeys.General.Note, null, Modifier.size(12.dp))
          }
        }
      }
    }
    if (expanded) {
      // Dismissing clears expanded, which takes the popup out of the composition.
      TrajectoryPopupMenu(
        onDismissRequest = { expanded = false; true },
        horizontalAlignment = Alignment.End,
        modifier = Modifier.testTag(LayoutTags.TopBar.RecentPopup.root),
      ) {
        state.conversations.forEach { conversation ->
          selectableItem(selected = conversation.isSelected, onClick = { onEvent(TrajectoryEvent.SelectConversation(conversation.id)) }) {
            Row(Modifier.testTag(LayoutTags.TopBar.RecentPopup.item(conversation.id)), verticalAlignment = Alignment.CenterVertically) {
              // The agent icon and its gap appear only when the conversation's agent has an icon.
              conversation.agentUiState?.takeIf { it.icon != null }?.let { AgentIcon(it.icon, it.displayName, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)) }
              // An empty title shows the untitled text.
              Text(conversation.title.ifEmpty { V2Bundle.message("sml.studiobot.v2.trajectory.topBar.untitled") })
              activityText(conversation.activityState, conversation.hasUnreadResponse)?.let { Spacer(Modifier.width(8.dp)); InfoText(it) }
            }
          }
        }
      }
    }
  }
}

/**
 * Responding and a running tool read the same, and waiting and a stop on error have their own
 * texts. Any other state shows the unread text only when unread is true; otherwise it gives null
 * and the row adds nothing.
 */
private fun activityText(state: ConversationActivityState, unread: Boolean): String? =
  when (state) {
    ConversationActivityState.Responding, ConversationActivityState.ToolRunning -> V2Bundle.message("sml.studiobot.v2.trajectory.topBar.running")
    ConversationActivityState.WaitingForUser -> V2Bundle.message("sml.studiobot.v2.trajectory.topBar.waitingForUser")
    ConversationActivityState.StoppedDueToError -> V2Bundle.message("sml.studiobot.v2.trajectory.topBar.failed")
    else -> if (unread) V2Bundle.message("sml.studiobot.v2.trajectory.topBar.unread") else null
  }

/** The agent of the conversation; choosing another starts a conversation with it once this one has a query. */
@Composable
internal fun AgentSelectorDropdown(state: AgentSelectorUiState, onEvent: (TrajectoryEvent) -> Unit) {
  var expanded by remember { mutableStateOf(false) }
  val current = state.currentAgent
  Box(Modifier.testTag(LayoutTags.TopBar.AgentSelector.root)) {
    // A click toggles, so clicking the button while the menu is open closes it.
    IconButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag(LayoutTags.TopBar.AgentSelector.Dropdown.root)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // An agent without an icon goes by its name alone: the avatar's fallback text would not fit.
        current?.icon?.let { AgentIcon(it, current.accessibleName, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)) }
        // The name shows in the info color and is empty when there is no current agent.
        Text(current?.displayName.orEmpty(), color = JewelTheme.globalColors.text.info)
      }
    }
    if (expanded) {
      TrajectoryPopupMenu(
        onDismissRequest = { expanded = false; true },
        horizontalAlignment = Alignment.End,
        modifier = Modifier.testTag(LayoutTags.TopBar.AgentSelector.Dropdown.Popup.root),
      ) {
        // Items that are not selectable are disabled; choosing one sends SelectAgent with its id.
        state.items.forEach { item ->
          selectableItem(selected = item.isSelected, enabled = item.isSelectable, onClick = { onEvent(TrajectoryEvent.SelectAgent(item.id)) }) {
            Text(item.displayName, Modifier.testTag(LayoutTags.TopBar.AgentSelector.Dropdown.Popup.item(item.id)))
          }
        }
      }
    }
  }
}
