/*
 * Holds a project's conversations in memory, mirrors them in a state flow for the UI, and stores
 * them on disk through a store guarded by a file lock. Opening the store at construction loads the
 * saved conversations and moves the state from Locked to Loaded; until that happens, saves are
 * skipped. Each kept conversation gets a debounced collector that writes it to the store whenever
 * its state settles. Ephemeral conversations skip all of this bookkeeping. Disposal cancels every
 * kept conversation, writes each one a last time, and then releases the lock.
 */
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
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The conversations of a project. Listeners registered on [ConversationManagerListener.EP_NAME]
 * hear conversations come and go; global listeners hear the events of every conversation.
 */
class ConversationManager(private val project: Project, internal val coroutineScope: CoroutineScope) : Disposable {
  /**
   * Only kept conversations live here; ephemeral ones are never added, so getConversation returns
   * null for them.
   */
  private val conversations = ConcurrentHashMap<String, Conversation>()
  /**
   * A copy-on-write list can be iterated without locking while listeners are added or removed.
   */
  internal val globalListeners = CopyOnWriteArrayList<ConversationListener>()
  private val _conversationList = MutableStateFlow<List<Conversation>>(emptyList())

  /** The project's conversations, in the order they were created. */
  val conversationList: StateFlow<List<Conversation>> = _conversationList.asStateFlow()

  /**
   * The project must have a base path; for a project without one, the double-bang throws and
   * construction fails.
   */
  private val store = ConversationStore(Paths.get(project.basePath!!, ".idea", "conversations"))
  /**
   * Creation stamps used to order the stored conversations on the next load; keep explains how
   * they are made distinct.
   */
  private val createdAt = ConcurrentHashMap<String, Long>()
  /**
   * Starts as Locked, so nothing is saved until openStore succeeds.
   */
  private val _conversationsState = MutableStateFlow<ConversationsState>(ConversationsState.Locked)

  /** Whether the stored conversations are at hand; while another IDE instance holds them, they are not. */
  val conversationsState: StateFlow<ConversationsState> = _conversationsState.asStateFlow()

  init {
    openStore()
  }

  /** Loads the stored conversations if this instance can take the store, and announces each to the listeners. */
  fun openStore() {
    // Returns early once the store is loaded, so a second call never loads twice. A failed lock
    // leaves the state Locked, and the call can be tried again later. When no store directory
    // exists yet, tryLock still returns true, load yields nothing, and the state becomes Loaded.
    if (_conversationsState.value == ConversationsState.Loaded || !store.tryLock()) return
    store.load(project, this).forEach { conversation ->
      keep(conversation)
      ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationLoaded(conversation) }
    }
    _conversationsState.value = ConversationsState.Loaded
  }

  fun getConversation(id: String): Conversation? = conversations[id]

  /**
   * A new conversation of [agentConfiguration], kept with the project's conversations. One with an
   * ACP agent starts the agent and opens its session at once, so that its options show before the
   * first query.
   */
  fun createConversation(
    agentConfiguration: AgentConfiguration = AgentConfigurations.genericAgent(),
    agentDescriptor: AgentDescriptor = NON_ACP_AGENT_DESCRIPTOR,
  ): Conversation =
    create(agentConfiguration, agentDescriptor, ephemeral = false).also(::keep).also { conversation ->
      if (conversation.state.value.isAcp) {
        // The session opens in the background, so createConversation returns without waiting on
        // the agent.
        coroutineScope.launch {
          try {
            conversation.openAcpSession()
          } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
          } catch (e: Exception) {
            LOG.warn("Cannot open a session with ${agentDescriptor.displayName}", e)
          }
        }
      }
    }

  /** Keeps [conversation] with the project's, and stores it after each change once it has a query. */
  @OptIn(FlowPreview::class)
  private fun keep(conversation: Conversation) {
    conversations[conversation.id] = conversation
    // Adding the map's size keeps stamps strictly increasing even when several conversations are
    // kept within one millisecond: two kept at 1000 get 1000 and 1001. Loaded conversations are
    // stamped again here in load order, so their stored order survives.
    createdAt[conversation.id] = System.currentTimeMillis() + createdAt.size
    _conversationList.update { it + conversation }
    // A state flow emits its current value at once. Each conversation is therefore saved 300 ms
    // after it is kept, and again whenever a burst of changes stays quiet for 300 ms. The
    // collector runs until coroutineScope is cancelled.
    coroutineScope.launch { conversation.state.debounce(300).collect { save(conversation) } }
  }

  private fun save(conversation: Conversation) {
    // Nothing is written while another instance holds the store, or for a conversation with no
    // user query yet, so a new conversation left empty never gets a file.
    if (_conversationsState.value != ConversationsState.Loaded || !conversation.metadata.value.hasUserQuery()) return
    try {
      store.save(conversation, createdAt.getValue(conversation.id))
    } catch (e: java.io.IOException) {
      LOG.warn("Cannot store conversation ${conversation.id}", e)
    }
  }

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
    // Every conversation, ephemeral or not, gets a fresh random UUID.
    val conversation = Conversation(project, UUID.randomUUID().toString(), agentConfiguration, agentDescriptor, this, ephemeral)
    ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationCreated(conversation) }
    return conversation
  }

  /** Forgets an ephemeral conversation once its job is done. */
  internal fun release(conversation: Conversation) {
    // Kept conversations pass through unchanged; only ephemeral ones are announced as deleted.
    if (conversation.isEphemeral) ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationDeleted(conversation) }
  }

  override fun dispose() {
    // Cancelling first stops further changes, so the save that follows writes each conversation's
    // final state. The lock is released only afterwards, so those writes still hold it.
    conversations.values.forEach { it.cancel() }
    conversations.values.forEach(::save)
    store.release()
    ConversationManagerListener.EP_NAME.extensionList.forEach { it.onConversationsClosed() }
  }

  companion object {
    private val LOG = Logger.getInstance(ConversationManager::class.java)

    fun getInstance(project: Project): ConversationManager = project.service()
  }
}
