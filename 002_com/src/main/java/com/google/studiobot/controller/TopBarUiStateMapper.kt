/*
 * Builds the top-bar UI state from the controller's conversation metadata, using only its
 * arguments and keymap lookups, with no state kept between calls. The list is ordered by
 * sortedByState and then filtered to the conversations shown in recent chats. Each visible
 * conversation then gets a resolved activity state and, with ACP enabled, an agent label. From the
 * resulting items the mapper derives the aggregate status, the unread flag, whether a new
 * conversation may be started and the agent selector, all keyed off selectedConversationId.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.AgentSelectorItemUiState
import com.google.studiobot.ui.AgentSelectorUiState
import com.google.studiobot.ui.ConversationActivityState
import com.google.studiobot.ui.ConversationAgentUiState
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.TopBarUiState
import com.intellij.openapi.keymap.KeymapUtil

/**
 * Maps the controller-side conversation data to the top-bar UI state.
 */
object TopBarUiStateMapper {
  /**
   * Every visible conversation becomes one item in conversations. The title is taken from the item
   * whose id matches selectedConversationId, and is null when that conversation was filtered out
   * or the id is null.
   */
  fun map(
    conversationList: List<ConversationMetadata>,
    selectedConversationId: String?,
    openInNewTabButtonState: OpenInNewTabButtonState,
    isOpenInNewTabEnabled: Boolean = false,
    pendingConversations: Set<String> = emptySet(),
    openConversationsInNewTab: Boolean = false,
    activityStates: Map<String, ConversationActivityState> = emptyMap(),
    availableAgents: List<AgentDescriptor> = emptyList(),
    isAcpEnabled: Boolean = false,
  ): TopBarUiState {
    // Lookup by id for agent labels; with duplicate ids, associateBy keeps the last descriptor.
    val availableAgentsById = availableAgents.associateBy { it.id }
    val sortedConversationList = sortedByState(conversationList)
    // The selected id is passed through so that an empty selected conversation stays visible with
    // ACP enabled.
    val currentConversationList = visibleInRecentChats(sortedConversationList, selectedConversationId, isAcpEnabled)
    val conversations =
      currentConversationList.map { metadata ->
        val hasUnreadResponse = pendingConversations.contains(metadata.id)
        val activityState =
          resolveUserFacingActivityState(
            metadata = metadata,
            hasUnreadResponse = hasUnreadResponse,
            activityStates = activityStates,
          )
        // Prefer the currently available agent descriptor, falling back to the one stored with the conversation.
        val agentUiState =
          if (isAcpEnabled) {
            val agentDescriptor = availableAgentsById[metadata.agentDescriptor.id] ?: metadata.agentDescriptor
            ConversationAgentUiState(agentDescriptor.displayName, agentDescriptor.icon)
          } else {
            null
          }
        // Rename needs at least two visible conversations and a user query in this one, so a lone
        // visible conversation can never be renamed.
        toConversationUiState(
          metadata = metadata,
          isSelected = metadata.id == selectedConversationId,
          canRename = currentConversationList.size > 1 && metadata.hasUserQuery(),
          openInNewTabButtonEnabled = isOpenInNewTabEnabled,
          hasUnreadResponse = hasUnreadResponse,
          activityState = activityState,
          agentUiState = agentUiState
        )
      }
    val selectedConversation = conversations.firstOrNull { it.id == selectedConversationId }
    val nonSelelectedConversations = conversations.filterNot{ it.isSelected }
    // Only non-selected conversations feed the badge status, and waiting-for-user outranks
    // running. For example, if one hidden chat is Responding and another is WaitingForUser, the
    // status is WAITING_FOR_USER. With none of these states the status is null.
    val status: ConversationStatus? = when {
      nonSelelectedConversations.any { it.activityState is ConversationActivityState.WaitingForUser } -> ConversationStatus.WAITING_FOR_USER
      nonSelelectedConversations.any { it.activityState is ConversationActivityState.ToolRunning || it.activityState is ConversationActivityState.Responding } -> ConversationStatus.RUNNING
      else -> null
    }
    // The unread flag ignores the selected conversation, matching the status rule above.
    val hasUnreadResponses = nonSelelectedConversations.any { it.hasUnreadResponse }
    // The lookup uses the metadata list rather than the UI items, because hasUserQuery is defined
    // on ConversationMetadata.
    val sourceConversation = currentConversationList.find { it.id == selectedConversationId }
    // The action is enabled when the selected conversation is not visible, or when it already has
    // a user query. An empty selected conversation therefore disables starting another one.
    val isNewConversationActionEnabled = sourceConversation == null || sourceConversation.hasUserQuery()
    return TopBarUiState(
      title = selectedConversation?.title,
      conversations = conversations,
      status = status,
      repairingAttemptsCount = 0,
      newConversationActionShortcutText = KeymapUtil.getFirstKeyboardShortcutText("com.google.studiobot.container.trajectory.CreateNewConversationAction").takeIf { it.isNotEmpty() },
      cycleActionShortcutText = KeymapUtil.getFirstKeyboardShortcutText("com.google.studiobot.container.trajectory.CycleConversationsAction").takeIf { it.isNotEmpty() },
      nextActionShortcutText = KeymapUtil.getFirstKeyboardShortcutText("com.google.studiobot.container.trajectory.MoveToNextConversationAction").takeIf { it.isNotEmpty() },
      previousActionShortcutText = KeymapUtil.getFirstKeyboardShortcutText("com.google.studiobot.container.trajectory.MoveToPreviousConversationAction").takeIf { it.isNotEmpty() },
      openInNewTabButtonState =
        openInNewTabButtonState,
      hasUnreadResponse = hasUnreadResponses,
      openConversationsInNewTab = openConversationsInNewTab,
      isNewConversationActionEnabled = isNewConversationActionEnabled,
      agentSelector = mapAgentSelector(sourceConversation, availableAgents, isAcpEnabled)
    )
  }

  /**
   * Filters the conversation list to the ones shown in recent chats: without ACP only the default
   * agent's conversations; otherwise conversations that have user queries, plus one empty one
   * (the selected one if it is empty).
   */
  private fun visibleInRecentChats(conversations: List<ConversationMetadata>, selectedConversationId: String?, isAcpEnabled: Boolean): List<ConversationMetadata> {
    // Without ACP, only conversations whose agent id equals this literal are kept. The selected id
    // is not considered, so a selected conversation of another agent is dropped.
    if (!isAcpEnabled) return conversations.filter { it.agentDescriptor.id == "android-studio-agent-v2" }
    // The selected empty conversation is preferred, and otherwise the first empty one in sorted
    // order is kept. For example, with empty B and C and C selected, only C survives. If A, which
    // has a query, is selected, B survives instead.
    val selectedEmptyConversationId = conversations.filterNot { it.hasUserQuery() }.firstOrNull { it.id == selectedConversationId }?.id ?:
      conversations.filterNot { it.hasUserQuery() }.firstOrNull()?.id
    return conversations
      .filter { it.hasUserQuery() || it.id == selectedEmptyConversationId }
  }

  private fun mapAgentSelector(sourceConversation: ConversationMetadata?, availableAgents: List<AgentDescriptor>, isAcpEnabled: Boolean): AgentSelectorUiState? {
    if (!isAcpEnabled) return null
    // When no selected conversation is visible, the selector shows NON_ACP_AGENT_DESCRIPTOR as the
    // current agent.
    val descriptor = sourceConversation?.agentDescriptor ?: NON_ACP_AGENT_DESCRIPTOR
    // The descriptor counts as missing only if no available agent shares its id.
    val missingDescriptor = if (availableAgents.none { it.id == descriptor.id }) descriptor else null
    val displayedAgents = buildList {
      addAll(availableAgents)
      // The missing agent is appended last with an "(Unavailable)" suffix, so it stays visible but
      // is marked not selectable below.
      if (missingDescriptor != null) add(AgentDescriptor(id = descriptor.id, displayName = "${descriptor.displayName} (Unavailable)", isBuiltIn = descriptor.isBuiltIn, icon = descriptor.icon))
    }
    // Once the conversation has a user query its agent is locked, and picking another agent is
    // worded as starting a new chat.
    val isLocked = sourceConversation?.hasUserQuery() == true
    val displayedAgentItems = displayedAgents.map {
      val isSelected = it.id == descriptor.id
      AgentSelectorItemUiState(
        id = it.id,
        displayName = it.displayName,
        isSelected = isSelected,
        isBuiltIn = it.isBuiltIn,
        isSelectable = it.id != missingDescriptor?.id,
        icon = it.icon,
        accessibleName = when {
          // Accessible names follow the lock state. A locked selected item reads "Using X for this
          // Chat", other locked items read "Start a new Chat using X", and unlocked items read
          // "Chat using X".
          isLocked && isSelected -> "Using ${it.displayName} for this Chat"
          isLocked -> "Start a new Chat using ${it.displayName}"
          else -> "Chat using ${it.displayName}"
        },
      )
    }
    val selectedAgent = displayedAgentItems.firstOrNull { it.isSelected }
    val currentAgent = selectedAgent ?: displayedAgentItems.firstOrNull()
    return AgentSelectorUiState(currentAgent, displayedAgentItems, isLocked, true)
  }

  /**
   * Resolves the user-facing activity state for [metadata].
   *
   * Runtime-owned activity states win over the stored conversation status, but "Done" and error
   * states are shown as idle once the conversation no longer has an unread response.
   */
  private fun resolveUserFacingActivityState(
    metadata: ConversationMetadata,
    hasUnreadResponse: Boolean,
    activityStates: Map<String, ConversationActivityState>,
  ): ConversationActivityState {
    // A runtime entry in activityStates takes precedence. Otherwise the stored status maps RUNNING
    // to Responding, WAITING_FOR_USER to WaitingForUser, and anything else to Idle.
    val rawActivityState =
      activityStates[metadata.id]
        ?: when (metadata.status) {
          com.google.studiobot.agentsdk.conversations.ConversationStatus.RUNNING ->
            ConversationActivityState.Responding
          com.google.studiobot.agentsdk.conversations.ConversationStatus.WAITING_FOR_USER ->
            ConversationActivityState.WaitingForUser
          else -> ConversationActivityState.Idle
        }

    // Completed or errored runs fall back to idle once there is no unread response.
    return if (
      !hasUnreadResponse &&
        (rawActivityState is ConversationActivityState.Done ||
          rawActivityState is ConversationActivityState.StoppedDueToError)
    ) {
      // For example, a Done conversation with no pending unread response is shown as Idle, but it
      // stays Done while its id is still in pendingConversations.
      ConversationActivityState.Idle
    } else {
      rawActivityState
    }
  }
}
