/*
 * Owns one conversation's trajectory and turns each change of it into a new ConversationState
 * snapshot and an event for listeners. submitUserQuery runs queries one at a time under a mutex
 * and launches each as a job that cancel can stop. It hands the query to a slash command, the ACP
 * session or an AgentRun, and these call back into addStep, changeStatus and trajectoryModified,
 * and into checkPermission and askUser when a tool needs leave. stateChanged folds the metadata
 * and the ACP session state into each snapshot with a rising revision. Approved permission
 * requests are remembered for the rest of the conversation by approval key.
 */
package com.google.studiobot.agentsdk.conversations

import com.agentclientprotocol.model.SessionUpdate
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.android.studio.ml.bot.automation.StudioBotAutomationService
import com.google.studiobot.agentsdk.acp.BaseAcpSessionHandler
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.models.DirectModelProfile
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelProfileResolver
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.OneShotModelRunner
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.isAutoApproved
import com.google.studiobot.agentsdk.tools.DefaultSessionStorage
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A conversation with an agent: each user query runs turns of the agent until the model answers
 * without tool calls. Every step goes to the conversation's trajectory (whose id is the
 * conversation's), a sub-agent's steps to its own trajectory below it; listeners hear each event in
 * order. With an ACP agent, each query is a turn of the conversation's session with the agent.
 */
class Conversation internal constructor(
  val project: Project,
  val id: String,
  val agentConfiguration: AgentConfiguration,
  agentDescriptor: AgentDescriptor,
  private val manager: ConversationManager,
  internal val isEphemeral: Boolean,
) {
  private val trajectory = Trajectory(id)
  /**
   * Rises with every snapshot, so each one carries a new number even when the metadata and the
   * trajectory object are the same.
   */
  private val revision = AtomicLong()
  /**
   * Copy-on-write so that emit can iterate while listeners are added or removed.
   */
  private val listeners = CopyOnWriteArrayList<ConversationListener>()
  /**
   * Held for a query's whole run, so a second submitUserQuery waits until the first has finished.
   */
  private val queryLock = Mutex()
  @Volatile private var runningQuery: Job? = null

  private val _metadata =
    MutableStateFlow(ConversationMetadata(id, title = "", ConversationStatus.IDLE, agentDescriptor, modelId = null))
  val metadata: StateFlow<ConversationMetadata> = _metadata.asStateFlow()

  /** The session with the ACP agent, for a conversation with one; opened on first use. */
  @Volatile private var acpSessionState: AcpSessionState? = null
  @Volatile private var acpHandler: BaseAcpSessionHandler? = null
  private val acpLock = Mutex()
  /**
   * Lazy, so the dialect is looked up from the agent descriptor only when an ACP turn or a
   * permission request first needs it.
   */
  private val acpAdapter by lazy { AcpConversationAdapter(this, trajectory, AcpDialects.resolve(_metadata.value.agentDescriptor.id)) }

  private val _state = MutableStateFlow(ConversationState(_metadata.value, trajectory, 0))
  val state: StateFlow<ConversationState> = _state.asStateFlow()

  @Volatile var runConfig: RunConfig = RunConfig()
    private set

  @Volatile var generationConfig: GenerationConfig = GenerationConfig.defaultForAgent()
    private set

  /** Where the conversation's received images and tool blobs are kept. */
  fun getBlobFactory(): com.google.studiobot.datamodel.data.BlobFactory? = com.google.studiobot.datamodel.data.BlobFactory

  internal val sessionStorage: SessionStorage by lazy {
    DefaultSessionStorage(project, AgentEnvironmentImpl.getProductionEnvironment(project), id)
  }

  /** The files the conversation's agents changed, with their edits, so that they can be reverted. */
  val changes: AgentChanges = AgentChanges()

  private val _userRequests = MutableStateFlow<Map<UserRequestKey, UserRequest<*>>>(emptyMap())

  /** What the conversation's tool calls wait for the user to answer, such as leave to write a file. */
  val userRequests: StateFlow<Map<UserRequestKey, UserRequest<*>>> = _userRequests.asStateFlow()

  /** The permission requests the user approved in this conversation, by [PermissionRequest.approvalKey]. */
  private val approvedRequests = ConcurrentHashMap.newKeySet<String>()

  fun addListener(listener: ConversationListener) {
    listeners += listener
  }

  fun removeListener(listener: ConversationListener) {
    listeners -= listener
  }

  /** Runs the conversation's next queries on [modelId] with [runConfig] and [generationConfig]. */
  fun configureWith(modelId: ModelId, runConfig: RunConfig, generationConfig: GenerationConfig) {
    // A running AgentRun keeps the model it resolved at its start but reads the generation config
    // on each request, so that change reaches its next request.
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    updateMetadata { it.copy(modelId = modelId) }
  }

  /**
   * Runs [query] to its end: a query `/name args` that names a registered slash command runs the command instead of the model; otherwise the agent's turns go on until the model answers without tool calls,
   * the model fails, or [cancel] stops it. Queries of one conversation run one after another.
   */
  suspend fun submitUserQuery(query: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>) {
    // coroutineScope keeps the launched job a child of the caller, so cancelling the caller
    // cancels the query, and the lock is held until the query ends.
    queryLock.withLock {
      coroutineScope {
        // Checked before the count goes up, so only the conversation's first query gets a
        // summarized title and is sent to an ACP agent as the first turn.
        val first = !_metadata.value.hasUserQuery()
        // An empty title takes the query's first line cut to TITLE_LENGTH, e.g. the first 80
        // characters of a 200-character line; the summary may replace it later.
        updateMetadata {
          it.copy(
            title = it.title.ifEmpty { query.lineSequence().first().take(TITLE_LENGTH) },
            status = ConversationStatus.RUNNING,
            failure = null,
            userQueryCount = it.userQueryCount + 1,
          )
        }
        // Ephemeral conversations make no extra model call for a title.
        if (first && !isEphemeral) summarizeTitle(query)
        val job = launch {
          val status =
            try {
              val step = UserQueryStep(UUID.randomUUID().toString(), query, blobs, payloads)
              // An ACP conversation never looks up slash commands; the whole query goes to the
              // agent.
              val command = if (_state.value.isAcp) null else findSlashCommand(project, id, query)
              if (command != null) command.first.perform(Environment(this@Conversation, trajectory), query, command.second)
              else if (_state.value.isAcp) runAcp(step, first) else AgentRun(this@Conversation, trajectory, agentConfiguration).run(step)
              ConversationStatus.IDLE
            } catch (e: CancellationException) {
              // CANCELLED is set and the cancellation goes on, so the status update after the try
              // is skipped.
              updateMetadata { it.copy(status = ConversationStatus.CANCELLED) }
              throw e
            } catch (e: Exception) {
              LOG.warn("Query of conversation $id failed", e)
              // Only a StatusRuntimeException's message becomes the shown failure; any other error
              // just sets FAILED.
              if (e is StatusRuntimeException) updateMetadata { it.copy(failure = e.message) }
              ConversationStatus.FAILED
            }
          updateMetadata { it.copy(status = status) }
        }
        runningQuery = job
        try {
          job.join()
        } finally {
          // Cleared even if the caller is cancelled while joining, so a cancel after the query has
          // ended does nothing.
          runningQuery = null
        }
      }
    }
  }

  /** Sets config option [configId] of the session with the ACP agent to [value]. */
  suspend fun setConfigOption(configId: String, value: AcpSessionState.ConfigOptionValue) {
    // The session is opened first if there is none, so setting an option can start the agent.
    openAcpSession().setConfigOption(id, configId, value)
  }

  /** The session with the conversation's ACP agent, opened (and the agent started) when there is none yet. */
  internal suspend fun openAcpSession(): BaseAcpSessionHandler =
    acpLock.withLock {
      // The lock keeps concurrent callers from starting two agents. The handler is kept only after
      // openSession returns, so a failed open leaves no handler and the next call creates one
      // anew.
      acpHandler ?: BaseAcpSessionHandler.create(project, _metadata.value.agentDescriptor, acpAdapter, ::emit).also {
        it.openSession(id)
        acpHandler = it
      }
    }

  /** Sends [query] to the ACP agent and puts what it answers into the trajectory; a cancelled query stops the agent's turn. */
  private suspend fun runAcp(query: UserQueryStep, isFirstTurn: Boolean) {
    // The query is added and the streamed response reset before prompting, so the agent's reply
    // starts a model step of its own.
    addStep(trajectory, query)
    acpAdapter.startTurn()
    val handler = openAcpSession()
    try {
      handler.prompt(id, trajectory.id, query.promptText, isFirstTurn)
    } catch (e: CancellationException) {
      // The agent's exit closes its connection, which cancels the turn without this query being cancelled.
      if (currentCoroutineContext().isActive) throw IllegalStateException("${_metadata.value.agentDescriptor.displayName} stopped", e)
      // On the user's cancel the agent is asked to stop its turn, any failure of that is ignored,
      // and the cancellation is rethrown.
      withContext(NonCancellable) { runCatching { handler.cancel() } }
      throw e
    }
  }

  /** Asks the user whether the ACP agent's tool call [toolCall] may do what [request] asks. */
  internal suspend fun askAcpPermission(toolCall: SessionUpdate.ToolCallUpdate, request: PermissionRequest): PermissionDecision {
    // Finds or makes the tool call's step, so a permission request that comes before any update of
    // that call still has a step to wait on.
    val step = acpAdapter.toolCallStep(toolCall)
    // Goes to the user directly: the permission mode, the grants and the earlier approvals that
    // checkPermission uses play no part here.
    return askUser(trajectory, step, PermissionUserRequest(UserRequestKey(trajectory.id, step.id), request))
  }

  /** The user's latest query. */
  internal fun lastUserQuery(): String? = trajectory.steps.filterIsInstance<UserQueryStep>().lastOrNull()?.query

  internal fun updateAcpState(change: (AcpSessionState?) -> AcpSessionState) {
    acpSessionState = change(acpSessionState)
    stateChanged()
  }

  internal fun removeStep(trajectory: Trajectory, step: Step) {
    trajectory.removeStep(step)
    trajectoryModified(trajectory)
  }

  /** Stops the query that is running: its running tool call and those still to run are answered as interrupted. */
  fun cancel() {
    // Only the job is cancelled; the status change to CANCELLED happens in submitUserQuery's
    // catch.
    runningQuery?.cancel()
  }

  /** Stops the running query and waits for it, and lets go of an ephemeral conversation. */
  suspend fun cleanUpConversation() {
    // The job is read once, so a query that ends meanwhile can't clear it between cancel and join.
    val job = runningQuery
    job?.cancel()
    job?.join()
    manager.release(this)
  }

  /** Runs [query] as the sub-agent [configuration] in [trajectory]; returns the sub-agent's answer. */
  internal suspend fun runSubAgent(trajectory: Trajectory, configuration: AgentConfiguration, query: String): String? =
    AgentRun(this, trajectory, configuration).run(UserQueryStep(UUID.randomUUID().toString(), query))

  /** The model of the conversation: the one it was configured with while it is served, or the Chat slot's, or any. */
  internal fun resolveModel(): ModelApi {
    // Order: the configured model by its id; for a Default id, any model of its provider class;
    // then the Chat slot's direct profile; then the first model of all.
    val modelId = _metadata.value.modelId
    if (modelId != null) {
      (ModelApiProvider.findModel(modelId.toString())
        ?: ModelApiProvider.getModels().firstOrNull { modelId is ModelId.Default && it.config.providerClass == modelId.providerClass })?.let { return it }
    }
    return (ModelProfileResolver.getInstance()?.getProfile(ModelSlot.Chat) as? DirectModelProfile)?.modelApi
      ?: ModelApiProvider.getModels().firstOrNull()
      ?: throw IllegalStateException("No model is available")
  }

  /**
   * The conversation's permission hook: whether the call [step] may do what [request] asks. The
   * permission mode, a grant of [checker], auto-approval under automation or an approval of the same
   * request earlier in the conversation let it go ahead; otherwise the user is asked through [userRequests].
   */
  internal suspend fun checkPermission(trajectory: Trajectory, step: MutableToolCallStep, request: PermissionRequest, checker: PermissionChecker): PermissionDecision {
    // Read once per check, so a mode change applies from the next request.
    val mode = PermissionModeSettings.getInstance().modeFlow.value
    // A checker decision other than Ask, whether approval or denial, wins over every rule below.
    val checked = checker.getDecision(PermissionChecker.Context(project, checker), request)
    // Stays null when the checker decides, so the event then has no source.
    var source: ConversationEvent.PermissionEvaluated.DecisionSource? = null
    val decision =
      when {
        checked !is PermissionDecision.Ask -> checked
        isAutoApproved(request, project, mode) -> PermissionDecision.Approved(mode.name).also { source = ConversationEvent.PermissionEvaluated.DecisionSource.FAST_TRACK }
        StudioBotAutomationService.isAutoApproveEnabled() -> PermissionDecision.Approved("automation").also { source = ConversationEvent.PermissionEvaluated.DecisionSource.FAST_TRACK }
        // Only approvals are kept, so a request the user turned down is asked again next time.
        request.approvalKey in approvedRequests ->
          PermissionDecision.Approved("approved before").also { source = ConversationEvent.PermissionEvaluated.DecisionSource.SESSION_CACHE }
        else -> {
          source = ConversationEvent.PermissionEvaluated.DecisionSource.USER_MANUAL
          askUser(trajectory, step, PermissionUserRequest(UserRequestKey(trajectory.id, step.id), request)).also {
            if (it is PermissionDecision.Approved) approvedRequests += request.approvalKey
          }
        }
      }
    // Emitted on every check, checker decisions included; request kinds other than execute, file
    // and URL count as OTHER.
    emit(
      ConversationEvent.PermissionEvaluated(
        trajectory.id,
        permissionMode =
          when (mode) {
            PermissionMode.STRICT -> ConversationEvent.PermissionEvaluated.PermissionMode.STRICT
            PermissionMode.AGENT_SUPERVISION -> ConversationEvent.PermissionEvaluated.PermissionMode.SUPERVISED
            PermissionMode.FULL_YOLO -> ConversationEvent.PermissionEvaluated.PermissionMode.YOLO
          },
        decisionSource = source,
        auditorDecision = null,
        decisionOutcome =
          if (decision is PermissionDecision.Approved) ConversationEvent.PermissionEvaluated.DecisionOutcome.APPROVED
          else ConversationEvent.PermissionEvaluated.DecisionOutcome.DENIED,
        permissionType =
          when (request) {
            is com.google.studiobot.agentsdk.permissions.ExecutePermission.ExecutePermissionRequest -> ConversationEvent.PermissionEvaluated.PermissionType.EXECUTE
            is com.google.studiobot.agentsdk.permissions.FilePermissionRequest -> ConversationEvent.PermissionEvaluated.PermissionType.FILE
            is com.google.studiobot.agentsdk.permissions.UrlPermission.UrlPermissionRequest -> ConversationEvent.PermissionEvaluated.PermissionType.URL
            else -> ConversationEvent.PermissionEvaluated.PermissionType.OTHER
          },
        conversationId = id,
      )
    )
    return decision
  }

  /** Shows [request] to the user, with [step] and the conversation waiting for the user, until it is answered. */
  internal suspend fun <T> askUser(trajectory: Trajectory, step: MutableToolCallStep, request: UserRequest<T>): T {
    // The step and the conversation both show waiting; finally sets the conversation back to
    // RUNNING even when the wait is cancelled.
    changeStatus(trajectory, step, StepStatus.WAITING_FOR_USER)
    updateMetadata { it.copy(status = ConversationStatus.WAITING_FOR_USER) }
    // Keyed by trajectory and step id, so a second request for the same step replaces the first.
    _userRequests.update { it + (request.key to request) }
    try {
      return request.await()
    } finally {
      _userRequests.update { it - request.key }
      updateMetadata { it.copy(status = ConversationStatus.RUNNING) }
    }
  }

  /**
   * The trajectory changes first, then the snapshot, then the event, so a listener that reads the
   * state sees the new step.
   */
  internal fun addStep(trajectory: Trajectory, step: Step) {
    trajectory.addStep(step)
    stateChanged()
    emit(ConversationEvent.StepAdded(trajectory.id, step, conversationId = id))
  }

  internal fun trajectoryModified(trajectory: Trajectory) {
    stateChanged()
    emit(ConversationEvent.TrajectoryModified(trajectory.id, conversationId = id))
  }

  internal fun changeStatus(trajectory: Trajectory, step: MutableToolCallStep, status: StepStatus) {
    val old = step.status
    step.updateStatus(status)
    stateChanged()
    emit(ConversationEvent.ToolCallStatusChanged(trajectory.id, step, old, status, conversationId = id))
  }

  /** Hands [event] to the conversation's listeners, then to the manager's global ones. */
  internal fun emit(event: ConversationEvent) {
    // A fresh list of both sets is built each time. A failing listener is logged and skipped so
    // the rest still hear the event, but cancellation goes on.
    for (listener in listeners + manager.globalListeners) {
      try {
        listener.onEvent(event)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        LOG.warn("Conversation listener failed on $event", e)
      }
    }
  }

  internal fun updateMetadata(change: (ConversationMetadata) -> ConversationMetadata) {
    // MutableStateFlow.update may run change more than once under contention, so change has to be
    // free of side effects.
    _metadata.update(change)
    stateChanged()
  }

  private fun stateChanged() {
    _state.value = ConversationState(_metadata.value, trajectory, revision.incrementAndGet(), acpSessionState)
  }

  /** Asks a model for a short title of [query], off the query's own run. */
  private fun summarizeTitle(query: String) {
    // Runs in the manager's scope, not the query's, so the query doesn't wait for the title and
    // cancelling the query doesn't stop the summary.
    manager.coroutineScope.launch {
      try {
        val title = OneShotModelRunner(resolveModel()).queryModel(query, CONVERSATION_TITLE_SUMMARY_SYSTEM_PROMPT + query)
        // Only the first line of the trimmed answer counts, cut to TITLE_LENGTH; a blank or null
        // answer keeps the first-line title.
        title?.trim()?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { t -> updateMetadata { it.copy(title = t.take(TITLE_LENGTH)) } }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        LOG.info("No title for conversation $id: ${e.message}")
      }
    }
  }

  private companion object {
    val LOG = Logger.getInstance(Conversation::class.java)
    const val TITLE_LENGTH = 80
  }
}
