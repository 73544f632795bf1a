package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.NON_ACP_AGENT_DESCRIPTOR
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

/**
 * The conversations of a project. Listeners registered on [ConversationManagerListener.EP_NAME]
 * hear conversations come and go; global listeners hear the events of every conversation.
 */
class ConversationManager(private val project: Project, internal val coroutineScope: CoroutineScope) : Disposable {
  private val conversations = ConcurrentHashMap<String, Conversation>()
  internal val globalListeners = CopyOnWriteArrayList<ConversationListener>()

  fun getConversation(id: String): Conversation? = conversations[id]

  /** A new conversation of [agentConfiguration], kept with the project's conversations. */
  fun createConversation(
    agentConfiguration: AgentConfiguration = AgentConfigurations.genericAgent(),
    agentDescriptor: AgentDescriptor = NON_ACP_AGENT_DESCRIPTOR,
  ): Conversation = create(agentConfiguration, agentDescriptor, ephemeral = false).also { conversations[it.id] = it }

  /** A conversation for one job, not kept with the project's conversations. */
  fun createEphemeralConversation(agentConfiguration: AgentConfiguration): Conversation =
    create(agentConfiguration, NON_ACP_AGENT_DESCRIPTOR, ephemeral = true)

  fun addGlobalConversationListener(listener: ConversationListener) {
    globalListeners += listener
  }

  fun removeGlobalConversationListener(listener: ConversationListener) {
    globalListeners -= listener
  }

  private fun create(agentConfiguration: AgentConfiguration, agentDescriptor: AgentDescriptor, ephemeral: Boolean): Conversation {
    val conversation = Conversation(project, UUID.randomUUID().toString(), agentConfiguration, agentDescriptor, this, ephemeral)
    ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationCreated(conversation) }
    return conversation
  }

  /** Forgets an ephemeral conversation once its job is done. */
  internal fun release(conversation: Conversation) {
    if (conversation.isEphemeral) ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationDeleted(conversation) }
  }

  override fun dispose() {
    conversations.values.forEach { it.cancel() }
    ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationsClosed() }
  }

  companion object {
    fun getInstance(project: Project): ConversationManager = project.service()
  }
}
