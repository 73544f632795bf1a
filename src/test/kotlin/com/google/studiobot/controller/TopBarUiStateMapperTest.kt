/*
 * Checks TopBarUiStateMapper.map against small lists of conversations built by two helpers.
 * conversation derives each title from the id, and map fills in the open-in-new-tab state and
 * empty defaults, so each case names only the inputs it varies. The cases cover the bar's status
 * and the order of the list, the unread and new-conversation flags, and which conversations and
 * agent show with ACP on or off.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.ConversationActivityState
import com.google.studiobot.ui.OpenInNewTabButtonState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TopBarUiStateMapperTest {
  /**
   * Gives the title "Title <id>", no model id, one user query and the non-ACP agent unless
   * overridden; queries = 0 makes an empty conversation.
   */
  private fun conversation(id: String, status: ConversationStatus = ConversationStatus.IDLE, queries: Int = 1, agent: AgentDescriptor = NON_ACP_AGENT_DESCRIPTOR) =
    ConversationMetadata(id, "Title $id", status, agent, modelId = null, userQueryCount = queries)

  /**
   * Always passes OpenInNewTabButtonState.ENABLED. pending holds ids whose answer is still unread,
   * and activity holds the per-conversation activity states.
   */
  private fun map(list: List<ConversationMetadata>, selected: String, pending: Set<String> = emptySet(), activity: Map<String, ConversationActivityState> = emptyMap(), acp: Boolean = false, agents: List<AgentDescriptor> = emptyList()) =
    TopBarUiStateMapper.map(list, selected, OpenInNewTabButtonState.ENABLED, pendingConversations = pending, activityStates = activity, availableAgents = agents, isAcpEnabled = acp)

  @Test
  fun `the status tells of activity in other conversations only, waiting before running, and lists those first`() {
    // Selected a is idle while b runs and c waits. The status is WAITING_FOR_USER because waiting
    // outranks running, and the list runs c, then b, then a.
    val state = map(listOf(conversation("a"), conversation("b", ConversationStatus.RUNNING), conversation("c", ConversationStatus.WAITING_FOR_USER)), "a")
    assertEquals(ConversationStatus.WAITING_FOR_USER, state.status)
    assertEquals(listOf("c", "b", "a"), state.conversations.map { it.id })
    assertEquals("Title a", state.title)
    // The selected conversation's own waiting status does not count, which leaves b's RUNNING.
    // With only a running conversation that is itself selected, the status is null.
    assertEquals(ConversationStatus.RUNNING, map(listOf(conversation("a", ConversationStatus.WAITING_FOR_USER), conversation("b", ConversationStatus.RUNNING)), "a").status)
    assertNull(map(listOf(conversation("a", ConversationStatus.RUNNING)), "a").status)
  }

  @Test
  fun `a finished answer shows as done while unread, and a new conversation needs a query in the one on screen`() {
    val done = mapOf("b" to ConversationActivityState.Done)
    val unread = map(listOf(conversation("a"), conversation("b")), "a", pending = setOf("b"), activity = done)
    assertEquals(ConversationActivityState.Done, unread.conversations.single { it.id == "b" }.activityState)
    assertTrue(unread.hasUnreadResponse)
    // The same Done activity maps to Idle once b is not in the pending set, so Done shows only
    // while the answer is unread.
    assertEquals(ConversationActivityState.Idle, map(listOf(conversation("a"), conversation("b")), "a", activity = done).conversations.single { it.id == "b" }.activityState)
    assertTrue(unread.isNewConversationActionEnabled)
    // A selected conversation with zero queries disables the new-conversation action.
    assertFalse(map(listOf(conversation("a", queries = 0)), "a").isNewConversationActionEnabled)
  }

  @Test
  fun `agents of other providers are listed with ACP only, and a chat with a query keeps its agent`() {
    val other = AgentDescriptor("other", "Other agent")
    val list = listOf(conversation("a"), conversation("b", agent = other), conversation("c", queries = 0), conversation("d", queries = 0))
    // Without ACP, b is hidden because it has another agent, while both empty conversations c and
    // d are listed.
    assertEquals(listOf("a", "c", "d"), map(list, "a").conversations.map { it.id })
    val acp = map(list, "b", acp = true, agents = listOf(NON_ACP_AGENT_DESCRIPTOR))
    // One empty conversation is listed; the chosen chat's agent, no longer offered, is listed but cannot be chosen.
    assertEquals(listOf("a", "b", "c"), acp.conversations.map { it.id })
    // The selector is locked because selected b already has a query. Its agent is missing from
    // agents, so its name gets an " (Unavailable)" suffix.
    val selector = acp.agentSelector!!
    assertTrue(selector.isLocked)
    assertEquals("Other agent (Unavailable)", selector.currentAgent!!.displayName)
    assertFalse(selector.currentAgent!!.isSelectable)
  }
}
