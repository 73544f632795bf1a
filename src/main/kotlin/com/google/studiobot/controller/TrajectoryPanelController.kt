/*
 * Builds the chat panel's whole screen state from the agent SDK's conversations, the available
 * models, agent providers, settings and extension points, and routes the user's actions back to
 * them. selectedId is the root: it is changed only in show, which saves and restores
 * per-conversation drafts, clears unread marks and binds the host. Every flow it feeds ends in the
 * single uiState through computeUiState. start picks the first conversation and then runs
 * background watchers for drafts, `@` completions and unread finishes, all launched in the given
 * scope. dispose saves the draft and cancels that scope.
 */
package com.google.studiobot.controller

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.EmptyStateMessage
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.reporting.StudioBotOnboardingTelemetryReporterImpl
import com.android.studio.ml.bot.reporting.StudioBotUiTelemetryReporterImpl
import com.android.studio.ml.metrics.StudioBotOnboardingTelemetryReporter.Event as SetupEvent
import com.android.studio.ml.metrics.StudioBotUiTelemetryReporter
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.agents.AgentProvider
import com.google.studiobot.agentsdk.agents.AgentProviderState
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.CommandAnswerStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.controller.querybox.CompletionTrigger
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.controller.querybox.toSdkCategory
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.controller.setup.AgentSelectionController
import com.google.studiobot.ui.AcpConfigEvent
import com.google.studiobot.ui.CompletionPopupEvent
import com.google.studiobot.ui.AcpConfigOptionsUiState
import com.google.studiobot.ui.AgentSelectionCardUiState
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.ContextUsageState
import com.google.studiobot.ui.ConversationActivityState
import com.google.studiobot.ui.EmptyStateUiState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.PermissionModeUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.UserInputAreaUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TimelineState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.google.studiobot.ui.api.EmptyStateProvider
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.querybox.FileQueryReference
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryReference
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.android.studio.ml.bot.clipboard.RichTextTransferable
import java.awt.Toolkit
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.text.TextContentRenderer
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives one agent chat: the tool window's, or an editor tab's. It follows the conversation on
 * screen and the project's others, turns them into [uiState], and acts on what the user does in
 * [onAction]. The tool window ([hostId] [TOOL_WINDOW]) shows the conversation that
 * [ChatInteractionService] records for it; an editor tab always shows [fixedConversationId]. The
 * conversation a host shows and its unsent query are kept across restarts by
 * [TrajectoryHostStateService].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TrajectoryPanelController(
  private val project: Project,
  private val scope: CoroutineScope,
  private val hostId: String = TOOL_WINDOW,
  private val fixedConversationId: String? = null,
  /** Opens a conversation in an editor tab. */
  private val openInEditorTab: (String) -> Unit = {},
) : Disposable {
  // Refreshed with the current tool calls and user requests on every computeUiState, and cleared
  // in dispose.
  val toolPresenterStore = ToolPresenterStore(project)
  // Registered as a child disposable in init, so disposing this controller also disposes its
  // editor panel.
  val timelineController = TimelineController(project)

  private val manager = ConversationManager.getInstance(project)
  // The cast throws ClassCastException if the registered ChatInteractionService is another
  // implementation.
  private val chatService = ChatInteractionService.getInstance(project) as ChatInteractionServiceImpl
  private val hostState = TrajectoryHostStateService.getInstance(project)
  private val drafts = PromptDraftService.getInstance(project)
  // Resolves icons both for a restored draft's references and for the references shown in
  // user-query items.
  private val iconResolver = IdeReferenceIconResolver { resolveStandardFileIcon(it, javaClass) }
  private val queryBoxState = QueryBoxState()
  // The conversation on screen, or null before start has run; show is the only code that assigns
  // it.
  private val selectedId = MutableStateFlow<String?>(null)
  // Ids of conversations that finished while off screen. start adds to it, and show and
  // ConversationPresented remove from it.
  private val unread = MutableStateFlow<Set<String>>(emptySet())
  private val contextSharing = ContextSharingSettingProvider.getInstance()
  // Seeded from StudioBot; set to true by ApproveContext. uiState also requires the sharing
  // setting to stop asking before the timeline shows.
  private val contextApproved = MutableStateFlow(service<StudioBot>().isContextAllowed(project))
  // Bumped by every show. A new count is what tells the timeline to take focus again.
  private val focusRequests = MutableStateFlow(0)
  // Only the tool window has no fixed conversation, so it alone follows ChatInteractionService and
  // offers "open in new tab".
  private val isToolWindow = fixedConversationId == null

  // flatMapLatest drops the old conversation's flows when the id changes. An id the manager does
  // not know emits null, which computeUiState turns into Initializing.
  private val selected: Flow<SelectedConversation?> =
    selectedId.flatMapLatest { id ->
      val conversation = id?.let(manager::getConversation) ?: return@flatMapLatest flowOf(null)
      // A request to the user is listed before the step that waits for it shows so.
      combine(conversation.state, conversation.userRequests) { state, _ -> SelectedConversation(conversation, state) }
    }

  // Emits every conversation's latest metadata, in reverse of the manager's order, whenever any of
  // it changes. The empty case is special-cased because combine over no flows emits nothing and
  // would stall uiState.
  private val conversationList: Flow<List<ConversationMetadata>> =
    manager.conversationList.flatMapLatest { list ->
      if (list.isEmpty()) flowOf(emptyList()) else combine(list.map { it.metadata }) { it.toList().asReversed() }
    }

  // onStart emits the current models at once, so uiState does not wait for the first change before
  // leaving Initializing.
  private val models: Flow<List<ModelApi>> = ModelApiProvider.createModelsFlow().onStart { emit(ModelApiProvider.getModels()) }

  /** The registered providers' banners for the shown conversation's model. */
  private val banners: Flow<List<Banner>> =
    combine(selected, models) { selected, models -> selected?.let { activeModel(it.state.metadata.modelId, models) } }
      .filterNotNull()
      .distinctUntilChanged()
      .let { activeModel -> TimelineBannerProvider.EP_NAME.extensionList.map { it.banner(project, activeModel).onStart { emit(null) } } }
      .let { flows -> if (flows.isEmpty()) flowOf(emptyList()) else combine(flows) { it.filterNotNull() } }

  /** The agents to chat with, as the registered agent providers offer them. */
  private val availableAgents: StateFlow<List<AgentDescriptor>> =
    AgentProvider.EP_NAME.extensionList.map { it.state }
      .let { states ->
        if (states.isEmpty()) flowOf(emptyList())
        else combine(states) { all -> all.filterIsInstance<AgentProviderState.Available>().flatMap { it.agents }.distinctBy { it.id } }
      }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  // The option controller reads the shown conversation as a StateFlow that starts as null and is
  // collected eagerly in scope.
  private val acpConfigOptionController =
    AcpConfigOptionController(scope, selected.stateIn(scope, SharingStarted.Eagerly, null), settings = { StudioBotSettings.getInstance() })

  /** Whether the agent setup card is up because the user chose an agent to install, and whether the user chose the IDE's own onboarding on it. */
  private val setupShown = MutableStateFlow(false)
  // When set, an empty model list shows the onboarding screen instead of the agent setup card.
  private val studioOnboarding = MutableStateFlow(false)
  private val uiTelemetry = StudioBotUiTelemetryReporterImpl()
  private val setupTelemetry = StudioBotOnboardingTelemetryReporterImpl()
  /** The agent being set up on the setup card. */
  private var setupAgentId: String? = null
  // Setup-card callbacks. Picking the IDE's onboarding hides the card and logs AGENT_SELECTION as
  // completed. A finished install hides the card, logs completion and opens a new conversation
  // with the installed agent.
  private val agentSelection =
    AgentSelectionController(
      project,
      scope,
      onStudioOnboardingRequested = {
        setupTelemetry.logEvent(SetupEvent.Action(SetupEvent.Page.AGENT_SELECTION, SetupEvent.Action.ActionType.COMPLETED, setupAgentId))
        setupShown.value = false
        studioOnboarding.value = true
      },
      onAgentTermsRequested = { setupTelemetry.logEvent(SetupEvent.Impression(SetupEvent.Page.AGENT_TERMS, setupAgentId)) },
      onAgentInstallingRequested = {
        setupTelemetry.logEvent(SetupEvent.Action(SetupEvent.Page.AGENT_SELECTION, SetupEvent.Action.ActionType.COMPLETED, setupAgentId))
      },
      onAgentInstalled = { descriptor ->
        setupShown.value = false
        setupTelemetry.logEvent(SetupEvent.Completed(descriptor.id))
        show(manager.createConversation(agentDescriptor = descriptor).id)
      },
    )

  // Bundles the agent-related flows into one value, so uiState stays within combine's five typed
  // parameters.
  private val acp: Flow<AcpExtras> =
    combine(availableAgents, acpConfigOptionController.uiState, agentSelection.cardState, setupShown, studioOnboarding, ::AcpExtras)

  // combine's typed overloads take at most five flows, so the inputs are nested into a Triple,
  // Extras and acp. Context counts as approved only when the user approved it and the sharing
  // setting no longer asks. Banners are attached only to a Timeline state. Every other screen
  // drops them.
  val uiState: StateFlow<TrajectoryUiState> =
    combine(
        combine(selected, acp, banners, ::Triple),
        conversationList,
        models,
        combine(unread, combine(contextApproved, contextSharing.requiresApproval) { approved, asks -> approved && !asks }, focusRequests, timelineController.nestedEditorUiState, manager.conversationsState, ::Extras),
        PermissionModeSettings.getInstance().modeFlow,
      ) { (selected, acp, banners), list, models, extras, mode ->
        computeUiState(selected, list, models, extras, mode, acp).let { if (it is TrajectoryUiState.Timeline) it.copy(banners = banners) else it }
      }
      .stateIn(scope, SharingStarted.Eagerly, TrajectoryUiState.Initializing)

  // One snapshot of the smaller inputs to uiState.
  private class Extras(
    val unread: Set<String>,
    val contextApproved: Boolean,
    val focusRequests: Int,
    val nestedEditor: com.google.studiobot.ui.NestedEditorUiState,
    val conversationsState: ConversationsState,
  )

  // One snapshot of the agent list, the ACP options and the setup card's state.
  private class AcpExtras(
    val availableAgents: List<AgentDescriptor>,
    val acpConfigOptions: AcpConfigOptionsUiState,
    val setupCard: AgentSelectionCardUiState,
    val setupShown: Boolean,
    val studioOnboarding: Boolean,
  )

  // The timeline controller is tied to this controller's lifetime before start runs asynchronously
  // in scope.
  init {
    Disposer.register(this, timelineController)
    scope.launch { start() }
  }

  // The conversation to show is chosen in this order: the editor tab's fixed id, the id the chat
  // service records for the tool window, the restored id if its conversation still exists, and
  // finally a new conversation.
  private suspend fun start() {
    val restored = hostState.getRestoredHost(hostId)?.conversationId
    val conversationId =
      fixedConversationId
        ?: chatService.toolWindowConversationId.value
        ?: restored?.takeIf { manager.getConversation(it) != null }
        ?: manager.createConversation().id
    show(conversationId)
    // The restored draft is applied after show, so it replaces whatever draft show loaded. It is
    // taken only once, for the conversation that was chosen.
    hostState.takeRestoredDraft(hostId, conversationId, iconResolver)?.let { queryBoxState.restore(it) }
    // The tool window follows the chat service's id. Ids that are null or already on screen are
    // skipped.
    if (isToolWindow) chatService.toolWindowConversationId.onEach { id -> if (id != null && id != selectedId.value) show(id) }.launchIn(scope)
    // The unsent query is kept as the draft of the conversation on screen.
    snapshotFlow { queryBoxState.text to queryBoxState.inlineReferences }
      .onEach { selectedId.value?.let { id -> drafts.setDraft(id, queryBoxState.snapshot()) } }
      .launchIn(scope)
    // An `@` word at the caret lists the matching references of every lookup provider.
    snapshotFlow { queryBoxState.mentionPrefix }
      .distinctUntilChanged()
      .mapLatest { prefix -> prefix?.let { lookUpReferences(it) }.orEmpty() }
      .onEach { queryBoxState.completions = it }
      .launchIn(scope)
    // A conversation not on screen that finishes its answer has an unread response.
    val running = mutableSetOf<String>()
    // running lives only in this watcher. A conversation counts as finished only after it has been
    // seen RUNNING and then seen in any other status. For example, if A goes RUNNING then DONE
    // while B is shown, A becomes unread.
    conversationList
      .onEach { list ->
        for (metadata in list) {
          // A conversation first seen in a status other than RUNNING is never marked unread.
          if (metadata.status == ConversationStatus.RUNNING) running += metadata.id
          else if (running.remove(metadata.id) && metadata.id != selectedId.value) unread.update { it + metadata.id }
        }
      }
      .launchIn(scope)
  }

  /** Shows conversation [conversationId], keeping the unsent query of the one shown before as its draft. */
  private fun show(conversationId: String) {
    // Returning early when the id is unchanged keeps the draft from being saved over itself and
    // keeps focusRequests from being bumped for nothing.
    val previous = selectedId.value
    if (previous == conversationId) return
    // The old conversation's draft must be saved before selectedId changes. Otherwise the snapshot
    // watcher would file the old text under the new id.
    previous?.let { drafts.setDraft(it, queryBoxState.snapshot()) }
    selectedId.value = conversationId
    queryBoxState.restore(drafts.getDraft(conversationId))
    // Showing a conversation counts as reading it.
    unread.update { it - conversationId }
    focusRequests.update { it + 1 }
    val conversation = manager.getConversation(conversationId)
    // The host is bound as empty when the conversation is unknown or has no user query yet,
    // because `!= true` also covers a null metadata value.
    hostState.bindHost(hostId, conversationId, conversation?.metadata?.value?.agentDescriptor?.id, conversation?.metadata?.value?.hasUserQuery() != true)
    // Editor tabs leave the tool window's recorded conversation alone.
    if (isToolWindow) chatService.openConversationInToolWindow(conversationId)
  }

  fun onAction(event: TrajectoryEvent) {
    // Null when nothing is shown or the manager no longer knows the id. Each branch copes with
    // that.
    val conversation = selectedId.value?.let(manager::getConversation)
    when (event) {
      is TrajectoryEvent.SubmitQuery -> submit(conversation, event.query)
      // Does nothing when no conversation is shown.
      TrajectoryEvent.StopGeneration -> conversation?.cancel()
      TrajectoryEvent.CreateNewConversation -> show(manager.createConversation().id)
      // The new conversation goes straight to an editor tab, and this host keeps showing its own.
      TrajectoryEvent.CreateNewConversationInNewTab -> openInEditorTab(manager.createConversation().id)
      is TrajectoryEvent.SelectConversation -> show(event.conversationId)
      is TrajectoryEvent.OpenInNewTabFromToolWindow -> {
        // Once the shown conversation moves to a tab, the tool window switches to a new one, so
        // the two hosts do not show the same conversation.
        openInEditorTab(event.conversationId)
        if (event.conversationId == selectedId.value) show(manager.createConversation().id)
      }
      is TrajectoryEvent.ConversationPresented -> unread.update { it - event.conversationId }
      is TrajectoryEvent.CopySteps -> copySteps(conversation, event.stepIds)
      is TrajectoryEvent.OpenReference ->
        (event.reference as? FileQueryReference)?.let { LocalFileSystem.getInstance().findFileByPath(it.path) }?.let { timelineController.openFile(it) }
      is TrajectoryEvent.OpenUrl ->
        if (event.url.startsWith(CONVERSATION_URL_PREFIX)) manager.getConversation(event.url.removePrefix(CONVERSATION_URL_PREFIX))?.let { show(it.id) }
        else scope.launch { if (!navigateToPath(project, event.url)) EmptyStateMessage.handleUrlClick(project, event.url) }
      is TrajectoryEvent.QueryBox -> onQueryBoxEvent(event.event)
      is TrajectoryEvent.CompletionPopup ->
        when (val popup = event.event) {
          is CompletionPopupEvent.Select -> queryBoxState.completeMention(popup.reference)
          // The list is refilled only when the `@` prefix changes, because that flow uses
          // distinctUntilChanged.
          CompletionPopupEvent.Dismiss -> queryBoxState.completions = emptyList()
        }
      is TrajectoryEvent.ModelPicker ->
        when (val pick = event.event) {
          is ModelPickerEvent.SelectModel ->
            ModelId.parseOrNull(pick.modelId)?.let {
              // Only the model changes; the conversation's run and generation configs are passed
              // back unchanged.
              conversation?.configureWith(it, conversation.runConfig, conversation.generationConfig)
              // Telemetry sees a custom model's id and "default" for any other model. It is logged
              // even when no conversation is shown.
              val modelId = (it as? ModelId.Custom)?.id ?: "default"
              uiTelemetry.onModelSelected(modelId, it.providerClass, StudioBotUiTelemetryReporter.ModelProfileType.DIRECT, conversation?.id)
            }
        }
      is TrajectoryEvent.NestedEditor -> timelineController.onEvent(event.event)
      // Approval is kept both in memory and in the sharing setting.
      TrajectoryEvent.ApproveContext -> {
        contextApproved.value = true
        contextSharing.setShared()
      }
      // Used to retry after uiState shows ConversationStoreLocked.
      TrajectoryEvent.RetryConversationStore -> manager.openStore()
      is TrajectoryEvent.PermissionsApproval -> onPermissionsApproval(conversation, event.event)
      is TrajectoryEvent.SelectAgent -> selectAgent(conversation, event.agentId)
      is TrajectoryEvent.AcpConfig -> {
        // Every option event goes to the controller. Model-selection telemetry is logged only when
        // the chosen option is the session's model option.
        acpConfigOptionController.handleEvent(event.event)
        val pick = event.event as? AcpConfigEvent.SelectConfigOption
        val agentId = conversation?.metadata?.value?.agentDescriptor?.id
        if (pick != null && agentId != null && pick.configId == conversation.state.value.acpSessionState?.modelOption?.id) {
          uiTelemetry.onModelSelected(pick.value, agentId, StudioBotUiTelemetryReporter.ModelProfileType.ACP_AGENT, conversation.id)
        }
      }
      is TrajectoryEvent.SelectAgentForSetup -> selectAgentForSetup(event.agentId, SetupEvent.Started.EntryPoint.BACKGROUND)
      is TrajectoryEvent.InstallAgent -> {
        // Logs that the terms page was accepted before the install starts.
        setupTelemetry.logEvent(SetupEvent.Action(SetupEvent.Page.AGENT_TERMS, SetupEvent.Action.ActionType.COMPLETED, event.agentId))
        agentSelection.installAgent(event.agentId)
      }
      TrajectoryEvent.CancelAgentSetup -> {
        // Logged against the agent recorded by selectAgentForSetup, which may be null.
        setupTelemetry.logEvent(SetupEvent.Action(SetupEvent.Page.AGENT_SELECTION, SetupEvent.Action.ActionType.CANCELLED, setupAgentId))
        agentSelection.cancelAgentSetup()
        setupShown.value = false
      }
      is TrajectoryEvent.SelectPermissionMode -> PermissionModeSettings.getInstance().modeFlow.value = event.mode
      // The other events come from parts of the chat that no conversation of this host reaches:
      // agents of other providers, their sign-in and forms, task progress and context compression.
      else -> {}
    }
  }

  /**
   * Starts a conversation with agent [agentId] in place of [current]; an agent that is offered but
   * not installed is set up first on the agent setup card.
   */
  private fun selectAgent(current: Conversation?, agentId: String) {
    // Ids that no provider currently offers are ignored.
    val agent = availableAgents.value.firstOrNull { it.id == agentId } ?: return
    // An agent that is disabled but can be installed opens the setup card, entered from the model
    // picker, instead of starting a conversation.
    if (!agent.isEnabled && agentSelection.setupOptions.any { it.id == agentId }) {
      setupShown.value = true
      selectAgentForSetup(agentId, SetupEvent.Started.EntryPoint.MODEL_PICKER)
      return
    }
    // Picking the current conversation's own agent keeps that conversation.
    if (current?.metadata?.value?.agentDescriptor?.id == agentId) return
    show(manager.createConversation(agentDescriptor = agent).id)
  }

  /** Sets up agent [agentId] on the setup card, which the user reached from [entryPoint]. */
  private fun selectAgentForSetup(agentId: String, entryPoint: SetupEvent.Started.EntryPoint) {
    // Kept so the setup callbacks and CancelAgentSetup can log against the same agent.
    setupAgentId = agentId
    setupTelemetry.logEvent(SetupEvent.Started(entryPoint, agentId))
    agentSelection.selectAgentForSetup(agentId)
  }

  // A null query means "send the query box". An explicit query is sent without references or
  // attachments and leaves the box untouched.
  private fun submit(current: Conversation?, query: String?) {
    val fromBox = query == null
    val text = query ?: queryBoxState.text
    // A blank query is dropped before any conversation is created.
    if (text.isBlank()) return
    // With nothing shown, a new conversation is created and shown first.
    val conversation = current ?: manager.createConversation().also { show(it.id) }
    // References carry their text range within the box text, so the timeline can mark them later.
    val references =
      if (!fromBox) emptyList()
      else
        queryBoxState.validReferences().map {
          UserQueryStep.UserQueryPayload.Reference(
            it.referencedItem.promptString,
            it.range.start,
            it.range.end,
            it.referencedItem.shortName,
            it.referencedItem.detailedName,
            it.referencedItem.category.toSdkCategory(),
          )
        }
    val blobs = if (fromBox) queryBoxState.attachedFiles.toList() else emptyList()
    // The box is cleared only after its references and attachments have been read.
    if (fromBox) queryBoxState.clear()
    // Stores the draft as it now stands: empty after a box send, or unchanged after an explicit
    // query.
    drafts.setDraft(conversation.id, queryBoxState.snapshot())
    // After a submit the host is no longer empty.
    hostState.bindHost(hostId, conversation.id, conversation.metadata.value.agentDescriptor.id, isEmpty = false)
    scope.launch { conversation.submitUserQuery(text, blobs, references) }
  }

  private fun onQueryBoxEvent(event: QueryBoxEvent) {
    when (event) {
      // Attaches the file of the focused text editor. Nothing happens without a text editor or a
      // backing file.
      QueryBoxEvent.Attach ->
        FileEditorManager.getInstance(project).selectedTextEditor?.document
          ?.let { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(it) }
          ?.let { queryBoxState.addReference(FileQueryReference(it.path)) }
      is QueryBoxEvent.ImagePasted -> queryBoxState.attachedFiles = (queryBoxState.attachedFiles + event.blob).toPersistentList()
      is QueryBoxEvent.RemoveAttachment -> queryBoxState.attachedFiles = (queryBoxState.attachedFiles - event.blob).toPersistentList()
      is QueryBoxEvent.RemoveReference -> queryBoxState.inlineReferences = (queryBoxState.inlineReferences - event.reference).toPersistentList()
    }
  }

  // Lookups run on Dispatchers.Default. Each provider returns up to MAX_REFERENCES, so three
  // providers can give 60. mapLatest cancels a lookup whose prefix has moved on.
  private suspend fun lookUpReferences(prefix: String): List<QueryReference> =
    withContext(Dispatchers.Default) {
      val context = ReferenceLookupProvider.Context(project)
      ReferenceLookupProvider.EP_NAME.extensionList.flatMap { it.getReferences(context, CompletionTrigger.AT_SIGN, prefix, MAX_REFERENCES) }
    }

  private fun copySteps(conversation: Conversation?, stepIds: List<String>) {
    // Nothing is copied without a shown conversation.
    val steps = conversation?.state?.value?.trajectory?.steps ?: return
    val markdown =
      steps.filter { it.id in stepIds }.joinToString("\n\n") {
        when (it) {
          is UserQueryStep -> it.query
          is ModelResponseStep -> it.text.orEmpty()
          else -> ""
        }
      }
    // Copied as markdown, as HTML for rich editors, and as plain text.
    val document = Parser.builder().build().parse(markdown)
    // The same parsed document renders both the HTML and the plain-text flavors.
    val html = HtmlRenderer.builder().build().render(document)
    val plainText = TextContentRenderer.builder().build().render(document)
    // One transferable offers all three forms, and the receiving app picks one.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(RichTextTransferable(html, markdown, plainText), null)
  }

  private suspend fun computeUiState(
    selected: SelectedConversation?,
    list: List<ConversationMetadata>,
    models: List<ModelApi>,
    extras: Extras,
    permissionMode: PermissionMode,
    acp: AcpExtras,
  ): TrajectoryUiState {
    // A conversation with an ACP agent needs no model of the IDE's; without one, the user sets up an agent.
    val isAcpConversation = selected?.state?.isAcp == true
    // Screens take precedence in this order: agent setup, onboarding, context approval, locked
    // store, then the timeline. With ACP enabled, no models, no ACP conversation and no onboarding
    // chosen, the setup card shows.
    if (StudioBotFlags.getInstance().isAcpClientEnabled() && (acp.setupShown || (models.isEmpty() && !isAcpConversation && !acp.studioOnboarding))) {
      return TrajectoryUiState.AgentSelection(acp.setupCard)
    }
    if (models.isEmpty() && !isAcpConversation) {
      // The product's message on how to get access to AI, for the signed-in user's tier.
      val message = DefaultBrandingProviderFactory.forFirstParty().emptyStateMessage(GeminiUserInfoProvider.current().userInfo.value)
      val markdown = V2Bundle.message("sml.studiobot.v2.trajectory.onboarding.markdown", EmptyStateMessage.LOCAL_AUTOCREATE_URL)
      // The branding message is used when there is one, and the bundled onboarding markdown
      // otherwise.
      return TrajectoryUiState.Onboarding(OnboardingUiState(message ?: EmptyStateMessage(markdown, EmptyStateMessage.Companion::handleUrlClick)))
    }
    if (!extras.contextApproved) return TrajectoryUiState.ContextApproval(project.name)
    if (extras.conversationsState == ConversationsState.Locked) return TrajectoryUiState.ConversationStoreLocked
    // No conversation selected yet, or an unknown id.
    selected ?: return TrajectoryUiState.Initializing
    val state = selected.state
    val isGenerating = state.metadata.status == ConversationStatus.RUNNING
    // A failure outranks an unread finish. Conversations with neither state get no entry.
    val activityStates =
      list.mapNotNull { metadata ->
        when {
          metadata.status == ConversationStatus.FAILED -> metadata.id to ConversationActivityState.StoppedDueToError
          metadata.id in extras.unread -> metadata.id to ConversationActivityState.Done
          else -> null
        }
      }.toMap()
    // The open-in-new-tab button shows and works only in the tool window.
    val topBar =
      TopBarUiStateMapper.map(
        conversationList = list,
        selectedConversationId = state.metadata.id,
        openInNewTabButtonState = if (isToolWindow) OpenInNewTabButtonState.ENABLED else OpenInNewTabButtonState.HIDDEN,
        isOpenInNewTabEnabled = isToolWindow,
        pendingConversations = extras.unread,
        activityStates = activityStates,
        availableAgents = acp.availableAgents,
        isAcpEnabled = StudioBotFlags.getInstance().isAcpClientEnabled(),
      )
    // The first unanswered request decides both the presenter store and whether the query box
    // gives way to an approval prompt.
    val permission = pendingPermission(selected)
    // Updated as a side effect of every recompute, sub-agent calls included, with an empty
    // approval state when nothing is pending.
    toolPresenterStore.update(withSubAgentCalls(state.trajectory.steps).filterIsInstance<ToolCallStep>(), selected.conversation.userRequests, permission ?: PermissionsApprovalUiState())
    // The latest response that reports usage. Responses without it are skipped, not counted as
    // zero.
    val usage = state.trajectory.steps.filterIsInstance<ModelResponseStep>().lastOrNull { it.usage != null }?.usage
    // Falls back to the first model when the conversation has none or its model is gone.
    val model = activeModel(state.metadata.modelId, models)
    return TrajectoryUiState.Timeline(
      timelineState =
        TimelineState(
          selectedConversationId = state.metadata.id,
          items = timelineItems(state, isGenerating),
          isGenerating = isGenerating,
          focusRequestCount = extras.focusRequests,
          emptyState = EmptyStateProvider.EP_NAME.extensionList.firstOrNull()?.let { EmptyStateUiState(it.greeting, it.userName, it.suggestedQueries) },
        ),
      topBarState = topBar,
      queryBoxState = queryBoxState,
      modelPickerState =
        model?.takeUnless { state.isAcp }?.let { m ->
          ModelPickerUiState(models.map { ModelPickerUiState.ModelItem(ModelId.getId(it.config).toString(), it.config.modelDisplayName) }, ModelId.getId(m.config).toString())
        } ?: ModelPickerUiState(),
      acpConfigOptionsState = acp.acpConfigOptions,
      contextUsageState = usage?.let { u -> model?.let { ContextUsageState(u.promptTokens + u.responseTokens, it.config.inputTokenLimit) } },
      userInputAreaUiState = permission?.let(UserInputAreaUiState::PermissionRequest) ?: UserInputAreaUiState.QueryBox,
      permissionModeUiState = PermissionModeUiState(permissionMode, isVisible = true),
      nestedEditorUiState = extras.nestedEditor,
    )
  }

  /** The model a conversation with [modelId] uses: that one, or the first. */
  private fun activeModel(modelId: ModelId?, models: List<ModelApi>): ModelApi? =
    modelId?.let { id -> models.firstOrNull { ModelId.getId(it.config) == id } } ?: models.firstOrNull()

  /** The leave the conversation's first unanswered permission request asks, with the tool that asks it. */
  private fun pendingPermission(selected: SelectedConversation): PermissionsApprovalUiState? {
    // Only permission requests are considered; other request kinds never block the query box.
    val request = selected.conversation.userRequests.value.values.filterIsInstance<PermissionUserRequest>().firstOrNull { !it.isAnswered } ?: return null
    // The tool name is found among sub-agent calls too. It is empty if the step is no longer
    // listed.
    val toolName = withSubAgentCalls(selected.state.trajectory.steps).filterIsInstance<ToolCallStep>().firstOrNull { it.id == request.key.stepId }?.toolName.orEmpty()
    return PermissionsApprovalUiState(request.key, toolName, request.request.description)
  }

  // Both event kinds carry a key, which is extracted first so the request is looked up only once.
  private fun onPermissionsApproval(conversation: Conversation?, event: PermissionsApprovalEvent) {
    val key = when (event) {
      is PermissionsApprovalEvent.Approve -> event.requestKey
      is PermissionsApprovalEvent.Deny -> event.requestKey
    }
    // Keys that are unknown or belong to a request that is not a permission request are ignored.
    val request = conversation?.userRequests?.value?.get(key) as? PermissionUserRequest ?: return
    when (event) {
      is PermissionsApprovalEvent.Approve -> {
        // "Always" grants only the request's first permission, and the grant is recorded before
        // the answer.
        if (event.always) request.request.permissions.firstOrNull()?.let { PermissionSettings.getInstance(project).grant(it) }
        request.answer(PermissionDecision.Approved())
      }
      is PermissionsApprovalEvent.Deny -> request.answer(PermissionDecision.Denied())
    }
  }

  /** The items of the conversation's timeline: its queries, answers and tool calls, and how a failed run ended (the backend's error text, if it gave one). */
  private suspend fun timelineItems(state: ConversationState, isGenerating: Boolean): List<TimelineItemUiState> {
    // Sub-agent calls are merged in, so the mapIndexed index is a position in the merged list.
    // Only the last item can show as still generating.
    val steps = withSubAgentCalls(state.trajectory.steps)
    val items =
      steps.mapIndexedNotNull { index, step ->
        when (step) {
          is UserQueryStep ->
            TimelineItemUiState.UserQuery(
              key = step.id,
              stepId = step.id,
              text = step.query,
              markdown = UserQueryEscaper.escape(step.query),
              references =
                step.payloads.filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
                  .filter { it.textRangeStart < it.textRangeEnd && it.textRangeEnd <= step.query.length }
                  .mapNotNull { ref -> ref.toQueryReference(iconResolver)?.let { TimelineItemUiState.Reference(TextRange(ref.textRangeStart, ref.textRangeEnd), it) } },
              blobs = step.blobs,
              isEditable = !isGenerating,
            )
          is ModelResponseStep ->
            if (step.text.isNullOrEmpty() && step.thought.isNullOrEmpty()) null
            else TimelineItemUiState.ModelResponse(step.id, step.id, step.text.orEmpty(), step.thought, isGenerating && index == steps.lastIndex)
          is CommandAnswerStep ->
            if (step.severity == Severity.INFO) TimelineItemUiState.ModelResponse(step.id, step.id, step.text, null, false)
            else TimelineItemUiState.Error(step.id, step.text)
          is ToolCallStep ->
            TimelineItemUiState.ToolCall(step.id, step.toolName, step.args.entries.joinToString("\n") { "${it.key}: ${it.value}" }, step.status, step.response.message)
          else -> null
        }
      }
    // A failed run gets one extra error item. Its key includes the revision, so each new state
    // revision gets a new key.
    if (state.metadata.status == ConversationStatus.FAILED) {
      return items + TimelineItemUiState.Error("error-${state.revision}", state.metadata.failure ?: V2Bundle.message("sml.studiobot.v2.trajectory.error.failed"))
    }
    return items
  }

  /** [steps], each call that runs a sub-agent followed, while it runs, by the sub-agent's tool calls, so the user sees and answers those that ask. */
  private fun withSubAgentCalls(steps: List<Step>): List<Step> =
    steps.flatMap { step ->
      val subAgent = (step as? ToolCallStep)?.takeIf { it.status == StepStatus.RUNNING }?.payload as? LiveSubAgentPayload<*>
      // Only a running call's sub-agent is expanded, recursively, and only its tool calls are
      // kept. For example, T1 running with sub-calls S1 and S2 gives [T1, S1, S2]. Once T1 stops
      // running, S1 and S2 drop out.
      listOf(step) + withSubAgentCalls(subAgent?.rootTrajectory?.steps.orEmpty().filterIsInstance<ToolCallStep>())
    }

  // The draft is saved and the host unbound before the scope is cancelled, which stops every
  // watcher and the uiState flows.
  override fun dispose() {
    selectedId.value?.let { drafts.setDraft(it, queryBoxState.snapshot()) }
    hostState.unbindHost(hostId)
    toolPresenterStore.clear()
    scope.cancel()
  }

  // TOOL_WINDOW is also the default hostId, so one tool-window controller per project shares its
  // host key.
  companion object {
    /** Links to a conversation in answers, such as a review command's. */
    private const val CONVERSATION_URL_PREFIX = "conversation://"

    /** The most references each lookup provider lists in the `@` popup. */
    private const val MAX_REFERENCES = 20

    /** The host id of the tool window. */
    const val TOOL_WINDOW = "TOOL_WINDOW"
  }
}
