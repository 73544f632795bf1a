package com.google.studiobot.controller

import androidx.compose.ui.text.TextRange
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.querybox.toSdkCategory
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Persists which conversation each host was showing, plus its unsent draft, so it can be restored when the project
 * opens again. The caller decides when to restore.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "TrajectoryHostState", storages = [Storage("\$WORKSPACE_FILE\$")])
internal class TrajectoryHostStateService(private val project: Project) :
  PersistentStateComponent<TrajectoryHostStateService.State>, Disposable {
  private val hosts = MutableStateFlow(Hosts())

  init {
    ApplicationManager.getApplication()
      .messageBus
      .connect(this)
      .subscribe(
        ProjectCloseListener.TOPIC,
        object : ProjectCloseListener {
          override fun projectClosingBeforeSave(project: Project) {
            // The listener is application-wide and fires for every project, so only this service's
            // own project may trigger the closing logic.
            if (project == this@TrajectoryHostStateService.project) onProjectClosing()
          }
        },
      )
  }

  /** The conversation a host was showing, plus the agent that conversation belongs to. */
  data class ShownConversation(val conversationId: String, val agentId: String?, val isEmpty: Boolean)

  // In-memory state of the service. The persisted form is derived from this, not the other way round.
  private data class Hosts(
    /** Hosts currently open in this session. */
    val live: PersistentMap<String, ShownConversation> = persistentMapOf(),
    /** Hosts restored from the previous session. */
    val restored: PersistentMap<String, ShownConversation> = persistentMapOf(),
    /** Unsent drafts captured from the previous session, held until their host restores its query box. */
    val restoredDrafts: PersistentMap<String, SavedDraft> = persistentMapOf(),
    /** True from projectClosingBeforeSave on; unbinding hosts is ignored from then on. */
    val isProjectClosing: Boolean = false,
  ) {
    /**
     * Returns null when neither the conversation ID nor the host's empty restored conversation has
     * a stored draft.
     */
    fun restoredDraftFor(hostId: String, conversationId: String): SavedDraft? =
      restoredDrafts[draftKey(hostId, conversationId) ?: return null]

    /**
     * Returns this unchanged when there is no matching draft, so the state flow sees no change.
     */
    fun withDraftTaken(hostId: String, conversationId: String): Hosts {
      val key = draftKey(hostId, conversationId) ?: return this
      return copy(restoredDrafts = restoredDrafts.remove(key))
    }

    /** A restored draft's key: the conversation ID, or else the host's restored conversation if that one was
     * empty. */
    private fun draftKey(hostId: String, conversationId: String): String? =
      when {
        // A draft stored under the conversation ID wins. The host's restored conversation is only
        // used as a fallback, and only when that conversation was empty. This lets a draft typed
        // into an empty conversation follow the host after the host moves to a new conversation
        // ID.
        restoredDrafts.containsKey(conversationId) -> conversationId
        else ->
          restored[hostId]
            ?.takeIf { it.isEmpty }
            ?.conversationId
            ?.takeIf { restoredDrafts.containsKey(it) }
      }
  }

  /** Records the conversation a host is showing. */
  internal fun bindHost(hostId: String, conversationId: String, agentId: String?, isEmpty: Boolean) =
    hosts.update { it.copy(live = it.live.put(hostId, ShownConversation(conversationId, agentId, isEmpty))) }

  /** Drops a closed host. Ignored once the project is closing, so its hosts survive into the persisted state. */
  fun unbindHost(hostId: String) =
    hosts.update {
      // Unbinding also forgets the restored entry, so a host closed during the session is not
      // written back from the previous session.
      if (it.isProjectClosing) it else it.copy(live = it.live.remove(hostId), restored = it.restored.remove(hostId))
    }

  /** The conversation a host was showing in the previous session, or null. */
  internal fun getRestoredHost(hostId: String): ShownConversation? = hosts.value.restored[hostId]

  /** The unsent draft a host had in the previous session, consumed at most once. */
  internal suspend fun takeRestoredDraft(
    hostId: String,
    conversationId: String,
    iconResolver: IdeReferenceIconResolver?,
  ): QueryBoxStateSnapshot? {
    // The draft is removed atomically before it is read from the previous value, so two concurrent
    // callers cannot both receive the same draft.
    val previous = hosts.getAndUpdate { it.withDraftTaken(hostId, conversationId) }
    val draft = previous.restoredDraftFor(hostId, conversationId) ?: return null
    return QueryBoxStateSnapshot(
      text = draft.text,
      attachedFiles = persistentListOf(),
      inlineReferences =
        draft.references
          .mapNotNull { toInlineReference(it, draft.text, iconResolver) }
          .toPersistentList(),
    )
  }

  /**
   * Restored hosts are written first and live hosts after them. A host present in both maps is
   * written only once, from its live entry.
   */
  override fun getState(): State {
    val snapshot = hosts.value
    val draftService = PromptDraftService.getInstance(project)
    // A pure read of the cache; never calls hosts.update.
    val restoredStates =
      snapshot.restored
        .filterKeys { it !in snapshot.live }
        .map { (hostId, shown) ->
          hostState(hostId, shown, draftToSave(draftService, snapshot, hostId, shown.conversationId))
        }
    // A live host keeps its restored draft until the prompt draft service holds a newer one for
    // that conversation.
    val liveStates =
      snapshot.live.map { (hostId, shown) ->
        hostState(hostId, shown, draftToSave(draftService, snapshot, hostId, shown.conversationId))
      }
    return State().apply { this.hosts.addAll(restoredStates + liveStates) }
  }

  /**
   * Entries without a host ID or conversation ID are skipped. A later entry with the same host ID
   * replaces an earlier one in the restored map.
   */
  override fun loadState(state: State) {
    val restored = mutableMapOf<String, ShownConversation>()
    val restoredDrafts = mutableMapOf<String, SavedDraft>()
    state.hosts.forEach { host ->
      val hostId = host.hostId ?: return@forEach
      val conversationId = host.conversationId ?: return@forEach
      restored[hostId] = ShownConversation(conversationId, host.agentId, host.wasEmpty)
      // Empty drafts are never stored, so a conversation with no text restores no draft.
      savedDraft(host)
        .takeUnless { it.isEmpty() }
        ?.let { restoredDrafts.putIfAbsent(conversationId, it) } // putIfAbsent: keep the first draft per conversation
    }
    hosts.update { it.copy(restored = restored.toPersistentMap(), restoredDrafts = restoredDrafts.toPersistentMap()) }
  }

  /**
   * No work is needed here. The service only acts as the parent Disposable for the message bus
   * connection, which is released with it.
   */
  override fun dispose() {}

  /**
   * Marks the project as closing, so hosts unbound from now on stay in the persisted state, and keeps only the
   * restored hosts that belong to the tool window or are still live.
   */
  private fun onProjectClosing() {
    // Runs before the workspace save, so getState sees the pruned restored map and the closing
    // flag. Hosts unbound after this point are still written out.
    hosts.update { current ->
      val restored =
        current.restored
          .filterKeys { it == "TOOL_WINDOW" || it in current.live }
          .toPersistentMap()
      current.copy(restored = restored, isProjectClosing = true)
    }
  }

  /** A host's conversation, agent and state. */
  internal class HostState : BaseState() {
    var hostId by string()
    var conversationId by string()
    var agentId by string()

    /** True when the host was showing an empty conversation. */
    var wasEmpty by property(false)

    /** Unsent prompt text. Empty text is not written. */
    var draftText by property("") { it.isEmpty() }

    /** The draft's inline references. */
    var draftReferences by list<ReferenceState>()
  }

  class State : BaseState() {
    var hosts by list<HostState>()
  }

  /**
   * An inline/file reference embedded in a draft. Only positions and identifiers are persisted; the icon is resolved
   * again on restore.
   */
  internal class ReferenceState : BaseState() {
    var start by property(0)
    var end by property(0)
    var promptString by property("") { it.isEmpty() }
    var shortName by property("") { it.isEmpty() }
    var detailedName by property("") { it.isEmpty() }
    var category by property("") { it.isEmpty() }
  }

  /** An unsent draft; it counts as empty when it has no text. */
  private data class SavedDraft(
    val text: String,
    val references: List<UserQueryStep.UserQueryPayload.Reference>,
  ) {
    /**
     * A draft that has references but no text still counts as empty and is dropped.
     */
    fun isEmpty() = text.isEmpty()

    companion object {
      val EMPTY = SavedDraft("", emptyList())
    }
  }

  /**
   * The draft to persist for a host: the live prompt draft if there is one, otherwise the one it restored from.
   */
  private fun draftToSave(
    draftService: PromptDraftService,
    snapshot: Hosts,
    hostId: String,
    conversationId: String,
  ): SavedDraft =
    draftService.getDraft(conversationId)?.toSavedDraft() ?: snapshot.restoredDraftFor(hostId, conversationId)
      ?: SavedDraft.EMPTY

  companion object {
    fun getInstance(project: Project): TrajectoryHostStateService =
      project.getService(TrajectoryHostStateService::class.java)

    private fun hostState(hostId: String, shown: ShownConversation, draft: SavedDraft) =
      HostState().apply {
        this.hostId = hostId
        conversationId = shown.conversationId
        agentId = shown.agentId
        wasEmpty = shown.isEmpty
        draftText = draft.text
        // Each reference's category is stored by enum name, and that name is looked up again when
        // the state is loaded.
        draftReferences.addAll(draft.references.map { it.toReferenceState() })
      }

    private fun savedDraft(host: HostState) =
      SavedDraft(
        host.draftText,
        host.draftReferences.mapNotNull { it.toReference() },
      )

    private fun QueryBoxStateSnapshot.toSavedDraft() =
      SavedDraft(
        text,
        inlineReferences.map { chip ->
          UserQueryStep.UserQueryPayload.Reference(
            promptString = chip.referencedItem.promptString,
            textRangeStart = chip.range.start,
            textRangeEnd = chip.range.end,
            shortName = chip.referencedItem.shortName,
            detailedName = chip.referencedItem.detailedName,
            category = chip.referencedItem.category.toSdkCategory(),
          )
        },
      )

    private fun UserQueryStep.UserQueryPayload.Reference.toReferenceState() =
      ReferenceState().also {
        it.start = textRangeStart
        it.end = textRangeEnd
        it.promptString = promptString
        it.shortName = shortName
        it.detailedName = detailedName
        it.category = category.name
      }

    /**
     * A reference without a prompt string cannot be restored and is skipped.
     */
    private fun ReferenceState.toReference(): UserQueryStep.UserQueryPayload.Reference? {
      if (promptString.isEmpty()) return null
      // A stored category name that matches no current enum entry falls back to UNKNOWN instead of
      // failing.
      val refCategory =
        UserQueryStep.UserQueryPayload.ReferenceCategory.entries.find { it.name == category }
          ?: UserQueryStep.UserQueryPayload.ReferenceCategory.UNKNOWN
      return UserQueryStep.UserQueryPayload.Reference(
        promptString = promptString,
        textRangeStart = start,
        textRangeEnd = end,
        shortName = shortName,
        detailedName = detailedName,
        category = refCategory,
      )
    }

    private suspend fun toInlineReference(
      ref: UserQueryStep.UserQueryPayload.Reference,
      text: String,
      iconResolver: IdeReferenceIconResolver?,
    ): QueryBoxState.InlineReference? {
      // Offsets must form a non-empty range inside the text. For example, text "ab" with a range
      // from 1 to 3 is rejected, while a range from 0 to 2 is kept.
      if (
        ref.textRangeStart < 0 ||
        ref.textRangeEnd > text.length ||
        ref.textRangeStart >= ref.textRangeEnd
      ) {
        return null // stale offsets or an empty chip - drop the reference, keep the text
      }
      // A reference that cannot be converted is dropped without affecting the other references.
      val queryRef = ref.toQueryReference(iconResolver) ?: return null
      return QueryBoxState.InlineReference(
        range = TextRange(ref.textRangeStart, ref.textRangeEnd),
        displayName = text.substring(ref.textRangeStart, ref.textRangeEnd),
        referencedItem = queryRef,
      )
    }
  }
}
