/*
 * Runs real conversations against a local model host and checks the trajectory steps, status,
 * progress state and events that come from plain queries, tool calls, sub-agents and cancellation.
 * Every test goes through withConversationHost, and most build their conversation with
 * newConversation. The tests rely on the host model answering plain text as "Echo: ..." and
 * turning a "call <tool> <json>" line into that tool call. Results are read back from the steps,
 * from the per-conversation ProgressUiService state and from listener events.
 * BlockingToolsProvider adds a tool that never finishes, so that cancellation can be exercised.
 */
package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.agents.CoderAgent
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.progressui.ProgressUi
import com.google.studiobot.agentsdk.progressui.ProgressUiService
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class ConversationTest {
  /**
   * The host's use block closes the host even when an assertion fails. awaitModels(1) waits until
   * the enabled provider has a model, so no conversation is created before one exists.
   */
  private fun withConversationHost(block: suspend CoroutineScope.(ModelTestHost) -> Unit) =
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("alpha"))
      test.awaitModels(1)
      runBlocking { withTimeout(30_000) { block(test) } }
    }

  /**
   * Uses the generic agent by default. Tests that need sub-agents or extra tool sets pass a custom
   * configuration.
   */
  private fun ModelTestHost.newConversation(configuration: com.google.studiobot.agentsdk.agents.AgentConfiguration = AgentConfigurations.genericAgent()) =
    ConversationManager.getInstance(host.project).createConversation(configuration)

  /**
   * The extension is tied to the host's disposable, so it is removed when the host closes.
   */
  private fun <T : Any> ModelTestHost.register(ep: ExtensionPointName<T>, extension: T) =
    ApplicationManager.getApplication().extensionArea.getExtensionPoint(ep).registerExtension(extension, host.disposable)

  private fun Conversation.steps() = state.value.trajectory.steps

  /**
   * Fails with a cast error if the query ended on a step other than a model response. The text is
   * nullable, which is why one call site needs !!.
   */
  private fun Conversation.answer() = (steps().last() as ModelResponseStep).text

  @Test
  fun `a plain query is answered by the model`() = withConversationHost { test ->
    val conversation = test.newConversation()
    conversation.submitUserQuery("Hello there", emptyList(), emptyList())
    // Destructuring takes only the first two steps; extra steps after them would not fail this
    // check.
    val (query, response) = conversation.steps()
    assertEquals("Hello there", (query as UserQueryStep).query)
    assertEquals("Echo: Hello there", (response as ModelResponseStep).text)
    assertEquals(ConversationStatus.IDLE, conversation.metadata.value.status)
    assertTrue(conversation.metadata.value.hasUserQuery())
  }

  @Test
  fun `a tool call is run and its result, or its error, goes back to the model`() = withConversationHost { test ->
    val conversation = test.newConversation()
    // The second line of the query asks for update_progress_ui with one step and no phases, which
    // is why the answer reports phases=0 and steps=1.
    conversation.submitUserQuery("Plan it\ncall update_progress_ui {\"action\":\"INITIALIZE\",\"taskName\":\"Build\",\"steps\":[{\"id\":\"a\",\"name\":\"A\"}]}", emptyList(), emptyList())
    val call = conversation.steps().filterIsInstance<ToolCallStep>().single()
    assertEquals(StepStatus.DONE, call.status)
    // Progress is looked up by conversation id. A successful INITIALIZE leaves it Active with the
    // given task name.
    assertEquals("Build", (ProgressUiService.getInstance(test.host.project).getProgressUi(conversation.id) as ProgressUi.Active).taskName)
    assertEquals("update_progress_ui returned: Updated Task Progress (taskName=\"Build\", phases=0, steps=1)", conversation.answer())

    // NOPE is not an accepted action, so the call ends INVALID with INVALID_ARGUMENTS. The error
    // text still goes back to the model, and the model's answer repeats it.
    conversation.submitUserQuery("call update_progress_ui {\"action\":\"NOPE\"}", emptyList(), emptyList())
    // last() picks the new call, because the first query's call is still in the trajectory.
    val invalid = conversation.steps().filterIsInstance<ToolCallStep>().last()
    assertEquals(StepStatus.INVALID, invalid.status)
    assertEquals(ToolExecutionStatus.INVALID_ARGUMENTS, invalid.response.executionStatus)
    assertTrue(conversation.answer()!!.startsWith("update_progress_ui returned: Invalid arguments for update_progress_ui"))
  }

  @Test
  fun `a sub-agent runs as a tool of its parent in its own trajectory`() = withConversationHost { test ->
    val coder = CoderAgent.getAgentConfig(tools = setOf(ToolSetId.UPDATE_PROGRESS_UI))
    val conversation = test.newConversation(AgentConfigurations.customAgent(subAgents = listOf(coder)))
    val started = mutableListOf<ConversationEvent.UserQueryStarted>()
    conversation.addListener(object : ConversationListener {
      override fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) { started += event }
    })
    // The task string is itself a tool-call query with escaped JSON. The parent calls coder_agent,
    // and the sub-agent's model then calls update_progress_ui with ABANDON.
    conversation.submitUserQuery("call coder_agent {\"task\": \"call update_progress_ui {\\\"action\\\":\\\"ABANDON\\\",\\\"message\\\":\\\"Done\\\"}\"}", emptyList(), emptyList())

    val call = conversation.steps().filterIsInstance<ToolCallStep>().single()
    // The parent sees one tool call, whose response is the sub-agent's final answer, marked
    // SUB_AGENT_RESULT.
    assertEquals(ToolExecutionStatus.SUB_AGENT_RESULT, call.response.executionStatus)
    assertEquals("update_progress_ui returned: Abandoned Task Progress (message=\"Done\")", call.response.message)
    assertEquals("coder_agent returned: ${call.response.message}", conversation.answer())
    // The payload holds the sub-agent's live root trajectory. Its parent trajectory must share the
    // conversation's id.
    val sub = assertIs<SubAgentTrajectory>((call.payload as LiveSubAgentPayload<*>).rootTrajectory)
    assertEquals(conversation.id, sub.parentTrajectory.id)
    // The sub-agent's own run is: its task as a query, a response that calls the tool, the tool
    // call, and a final response.
    assertEquals(listOf(UserQueryStep::class, ModelResponseStep::class, MutableToolCallStep::class, ModelResponseStep::class), sub.steps.map { it::class })
    // There are two UserQueryStarted events: the top query with no parent, then the sub-agent's
    // task with the conversation as its parent.
    assertEquals(listOf(null, conversation.id), started.map { it.parentTrajectoryId })
    assertEquals(listOf(conversation.id, sub.id), started.map { it.trajectoryId })
    // The sub-agent's progress is kept under the conversation's own trajectory.
    assertIs<ProgressUi.Dismissed>(ProgressUiService.getInstance(test.host.project).getProgressUi(conversation.id))
  }

  @Test
  fun `the steps a sub-agent adds to the task progress keep the tool call that ran it`() = withConversationHost { test ->
    val progress = setOf(ToolSetId.UPDATE_PROGRESS_UI)
    val conversation = test.newConversation(AgentConfigurations.customAgent(toolSetIds = progress, subAgents = listOf(CoderAgent.getAgentConfig(tools = progress))))
    conversation.submitUserQuery("call update_progress_ui {\"action\":\"INITIALIZE\",\"taskName\":\"Build\",\"steps\":[{\"id\":\"a\"}]}", emptyList(), emptyList())
    // This runs after the first query, so the sub-agent's INITIALIZE adds step b to the task that
    // is already active, and step a is kept.
    conversation.submitUserQuery("call coder_agent {\"task\": \"call update_progress_ui {\\\"action\\\":\\\"INITIALIZE\\\",\\\"steps\\\":[{\\\"id\\\":\\\"b\\\"}]}\"}", emptyList(), emptyList())
    val call = conversation.steps().filterIsInstance<ToolCallStep>().last()
    val steps = (ProgressUiService.getInstance(test.host.project).getProgressUi(conversation.id) as ProgressUi.Active).steps
    // Step a came from the top level and has no parent step. Step b records the id of the
    // coder_agent call that ran it, which is the last tool call in the parent trajectory.
    assertEquals(mapOf("a" to null, "b" to call.id), steps.mapValues { it.value.parentStepId })
  }

  @Test
  fun `a cancelled query answers its running and pending tool calls as interrupted`() = withConversationHost { test ->
    test.register(ToolsProvider.EP_NAME, BlockingToolsProvider())
    val conversation = test.newConversation(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.KNOWLEDGE_BASE)))
    // This completes once the block call turns RUNNING, so cancel() is never issued before the
    // tool is running.
    val toolStarted = CompletableDeferred<Unit>()
    val finished = mutableListOf<ConversationEvent.UserQueryFinished>()
    conversation.addListener(object : ConversationListener {
      override fun onEvent(event: ConversationEvent) {
        if (event is ConversationEvent.ToolCallStatusChanged && event.newStatus == StepStatus.RUNNING) toolStarted.complete(Unit)
        super.onEvent(event)
      }
      override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) { finished += event }
    })
    // The query is started with async so the test can wait for the tool to start and then cancel
    // while the query is still suspended.
    val query = async { conversation.submitUserQuery("call block {}", emptyList(), emptyList()) }
    toolStarted.await()
    conversation.cancel()
    // The query returns normally after cancel. The cancellation surfaces instead as the error of
    // the UserQueryFinished event.
    query.await()

    val call = conversation.steps().filterIsInstance<ToolCallStep>().single()
    // The running call is closed as INTERRUPTED rather than being left RUNNING.
    assertEquals(StepStatus.INTERRUPTED, call.status)
    assertEquals(ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED, call.response.executionStatus)
    assertIs<kotlinx.coroutines.CancellationException>(finished.single().error)
    assertEquals(ConversationStatus.CANCELLED, conversation.metadata.value.status)

    // The next query carries the interrupted call's error answer to the model.
    val requests = mutableListOf<ConversationEvent.ModelRequestStarted>()
    conversation.addListener(object : ConversationListener {
      override fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) { requests += event }
    })
    // The next model request must include a tool result for the interrupted call, marked as an
    // error, before the new query is answered.
    conversation.submitUserQuery("Go on", emptyList(), emptyList())
    // single() at each level requires exactly one request, one tool-result message and one tool
    // response.
    val answered = requests.single().request.messages.filterIsInstance<ToolResultChatMessage>().single().toolResponses.single()
    assertTrue(answered.isError)
    assertEquals("Echo: Go on", conversation.answer())
  }

  @Test
  fun `listeners and global listeners hear each event in order`() = withConversationHost { test ->
    val heard = mutableListOf<Pair<String, ConversationEvent>>()
    val created = mutableListOf<Conversation>()
    // The manager listener extension hears each conversation being created. It is registered
    // before newConversation, so it sees this one.
    test.register(ConversationManagerListener.EP_NAME, object : ConversationManagerListener {
      override fun onConversationCreated(conversation: Conversation) { created += conversation }
    })
    val manager = ConversationManager.getInstance(test.host.project)
    val global = object : ConversationListener { override fun onEvent(event: ConversationEvent) { heard += "global" to event } }
    manager.addGlobalConversationListener(global)
    val conversation = test.newConversation()
    conversation.addListener(object : ConversationListener { override fun onEvent(event: ConversationEvent) { heard += "own" to event } })
    conversation.submitUserQuery("call update_progress_ui {\"action\":\"ABANDON\"}", emptyList(), emptyList())
    manager.removeGlobalConversationListener(global)

    assertEquals(listOf(conversation), created)
    val events = heard.filter { it.first == "own" }.map { it.second }
    // For every event, the conversation's own listener hears it first and the global listener
    // hears it right after, with nothing in between.
    assertEquals(events.flatMap { listOf("own" to it, "global" to it) }, heard)
    // Response-received and trajectory-modified events are left out of the comparison. The
    // remaining kinds must match the list below exactly and in order.
    val kinds = events.map { it::class.simpleName }.filter { it != "ModelResponseReceived" && it != "TrajectoryModified" }
    // One model turn is a request, the added response step and the end of the interaction. The
    // query runs two turns, one asking for the tool and one answering its result, with the tool
    // call's events between them.
    val turn = listOf("ModelRequestStarted", "StepAdded", "ModelInteractionFinished")
    val toolCall = listOf("StepAdded", "ToolCallStarted", "ToolCallStatusChanged", "ToolCallStatusChanged", "ToolCallFinished")
    assertEquals(
      listOf("UserQueryStarted", "StepAdded", "ToolLoadingStarted", "ToolLoadingFinished", "SkillLoadingStarted", "SkillLoadingFinished") + turn + toolCall + turn + "UserQueryFinished",
      kinds,
    )
    // Top-level events use the conversation id as their trajectory id, because the root trajectory
    // shares that id.
    assertTrue(events.all { it.conversationId == conversation.id && it.trajectoryId == conversation.id })
  }

  /** Offers a tool that runs until it is cancelled, as the KNOWLEDGE_BASE tool set (which nothing else offers). */
  class BlockingToolsProvider : AbstractToolsProvider() {
    init {
      register(ToolSetId.KNOWLEDGE_BASE, BlockingTool::class)
    }
  }

  /**
   * A tool with no arguments whose handler suspends until its coroutine is cancelled, which holds
   * a tool call in RUNNING.
   */
  class BlockingTool : Tool<BlockingTool.Args> {
    override val name = "block"
    override val serializationId = "SimplePayload_BlockingTool_v1"
    override val payloadSerializer: KSerializer<out ToolCallPayload<Args>> = SimplePayload.serializer(Args.serializer())

    override fun createHandler(context: ToolContext, args: Args) =
      object : ToolHandler {
        // awaitCancellation never returns, so the only way out is cancelling the query. That is
        // what makes the INTERRUPTED status observable.
        override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) = awaitCancellation()
      }

    /**
     * Args has no fields, so the call's JSON {} parses.
     */
    @Serializable class Args
  }
}
