/*
 * Runs one query of an agent against a model API. run adds the query step, resolves the model,
 * gathers tools and skills and builds the system prompt. It then alternates requestModel and
 * runToolCalls until a response has no tool calls. Every step goes through the conversation, which
 * publishes state and events. The companion turns steps back into chat messages, so each request
 * resends the whole trajectory, and a sub-agent may first inherit its parent's. Tool calls run one
 * at a time with their own permission check, and each ends with a final status and a
 * ToolCallFinished event, also on failure or cancellation.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.ModelResponseProcessor
import com.google.studiobot.agentsdk.impl.tools.SubAgentTool
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.applySectionOperations
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.tools.decodeArgs
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.tools.instructions
import com.google.studiobot.agentsdk.tools.toToolFunction
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * One user query of one agent in [trajectory]: the query, then turns of a model request followed by
 * the tool calls the model asked for, until the model answers without tool calls.
 */
internal class AgentRun(
  private val conversation: Conversation,
  private val trajectory: Trajectory,
  private val configuration: AgentConfiguration,
) {
  private val project = conversation.project
  /**
   * Tools act through this context; its checker starts with the permissions the configuration
   * grants, which checkPermission asks before anything else.
   */
  private val context = ToolContext(project, conversation, trajectory, PermissionChecker(project).withGranted(configuration.permissions))
  /**
   * Set by loadTools, so systemPrompt has to run after it.
   */
  private var toolInstructions = ""

  /** Runs [query] and returns the model's final answer. */
  suspend fun run(query: UserQueryStep): String? {
    // Only a sub-agent's start names a parent trajectory; a top-level query gives null.
    val parentId = (trajectory as? SubAgentTrajectory)?.parentTrajectory?.id
    emit(ConversationEvent.UserQueryStarted(trajectory.id, parentTrajectoryId = parentId, conversationId = conversation.id))
    var error: Throwable? = null
    try {
      // The query is added before the model is resolved, so it stays in the trajectory even when
      // no model is available and the run fails.
      conversation.addStep(trajectory, query)
      val model = conversation.resolveModel()
      val tools = loadTools()
      val systemPrompt = systemPrompt(tools, loadSkills())
      // The loop ends only by returning the final answer or by an exception from a request or a
      // tool call.
      while (true) {
        val response = requestModel(model, systemPrompt, tools.values.toList())
        if (response.toolCalls.isEmpty()) return processFinalAnswer(response)
        runToolCalls(response.toolCalls, tools)
      }
    } catch (e: Throwable) {
      error = e
      throw e
    } finally {
      // NonCancellable lets the finished event go out even in a cancelled coroutine, so every
      // started query is reported finished.
      withContext(NonCancellable) { emit(ConversationEvent.UserQueryFinished(trajectory.id, error, conversationId = conversation.id)) }
    }
  }

  /** The tools of the agent's tool sets and its sub-agents, by name. */
  private fun loadTools(): Map<String, Tool<*>> {
    emit(ConversationEvent.ToolLoadingStarted(trajectory.id, conversationId = conversation.id))
    val providers = ToolsProvider.EP_NAME.extensionList
    val toolSets = configuration.toolSetIds.mapNotNull { getToolSet(providers, project, it) }
    val tools = linkedMapOf<String, Tool<*>>()
    // The first tool of a name wins: tool sets come in configured order, then sub-agents, so a
    // sub-agent never replaces a tool of the same name.
    toolSets.flatMap { it.tools }.forEach { tools.putIfAbsent(it.name, it) }
    configuration.subAgents.forEach { sub -> sub.agentToolInfo?.let { tools.putIfAbsent(it.name, SubAgentTool(sub, it)) } }
    // Tool set instructions come before those of single tools, with duplicates dropped and a blank
    // line between them.
    toolInstructions = (toolSets.mapNotNull { it.instructions } + tools.values.mapNotNull { it.instructions }).distinct().joinToString("\n\n")
    emit(ConversationEvent.ToolLoadingFinished(trajectory.id, tools.keys.toList(), conversationId = conversation.id))
    return tools
  }

  /** The skills the user has enabled. */
  private suspend fun loadSkills(): List<Skill> {
    emit(ConversationEvent.SkillLoadingStarted(trajectory.id, conversationId = conversation.id))
    val skills = SkillRegistry.getInstance(project).getEnabledSkills()
    emit(ConversationEvent.SkillLoadingFinished(trajectory.id, skills, conversationId = conversation.id))
    return skills
  }

  /** The default sections, changed as the agent configuration says. */
  private fun systemPrompt(tools: Map<String, Tool<*>>, skills: List<Skill>): String {
    // Project structure comes from the first extension that gives one, with its instructions
    // appended right after the structure; if there is none, a line with the project's name and
    // path is used.
    val defaults =
      mapOf(
        PromptSectionType.PERSONA to DEFAULT_PERSONA,
        PromptSectionType.SYSTEM_INSTRUCTIONS to DEFAULT_SYSTEM_INSTRUCTIONS,
        PromptSectionType.PROJECT_STRUCTURE to
          (ProjectStructureContextProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getProjectStructureContext(project) }
            ?.let { it.structure + it.instructions.orEmpty() }
            ?: "The project is \"${project.name}\", in the folder ${project.basePath}."),
        PromptSectionType.TOOL_INSTRUCTIONS to toolInstructions.takeIf { tools.isNotEmpty() }.orEmpty(),
        PromptSectionType.SKILLS to skillsSection(skills),
      )
    // Tool instructions are empty when no tool loaded; the configuration's section operations
    // change these defaults before buildPrompt joins them.
    return buildPrompt(applySectionOperations(defaults, configuration.promptSectionOperations))
  }

  /** Sends the trajectory so far to [model] and records its streamed answer as one step. */
  private suspend fun requestModel(model: ModelApi, systemPrompt: String, tools: List<Tool<*>>): ModelResponseStep {
    // A sub-agent tool gives its own function declaration. Every request carries all messages so
    // far and the conversation's current generation config, so a change by configureWith applies
    // from the next request.
    val request = ModelRequest(systemPrompt, tools.map { (it as? SubAgentTool)?.toolFunction() ?: it.toToolFunction() }, messages(), conversation.generationConfig)
    emit(
      ConversationEvent.ModelRequestStarted(
        trajectory.id,
        request,
        ModelId.getId(model.config),
        promptId = UUID.randomUUID().toString(),
        conversationId = conversation.id,
      )
    )
    // One step per request: the first streamed chunk adds it, and later ones only mark the
    // trajectory modified.
    val step = ModelResponseStep(UUID.randomUUID().toString())
    var added = false
    try {
      model.streamGenerateContent(request).collect { response ->
        emit(ConversationEvent.ModelResponseReceived(trajectory.id, response, conversationId = conversation.id))
        step.append(response)
        if (added) conversation.trajectoryModified(trajectory) else conversation.addStep(trajectory, step).also { added = true }
      }
    } catch (e: CancellationException) {
      // Cancellation passes on without a failure event; other errors are reported and rethrown,
      // and a step with partial output stays in the trajectory.
      throw e
    } catch (e: Exception) {
      emit(ConversationEvent.ModelRequestFailed(trajectory.id, e, conversationId = conversation.id))
      throw e
    }
    if (!added) conversation.addStep(trajectory, step)
    emit(ConversationEvent.ModelInteractionFinished(trajectory.id, step, conversationId = conversation.id))
    return step
  }

  /** Lets each registered [ModelResponseProcessor] replace the final answer as shown, in turn; a sub-agent's answer goes to its parent as written. */
  private suspend fun processFinalAnswer(step: ModelResponseStep): String? {
    // A response without text, such as one with only a thought, ends the query with null and runs
    // no processor.
    val text = step.text ?: return null
    // Each processor gets the previous result, and null keeps it: with one processor turning A
    // into B and a second giving null, the answer is B.
    val processed = ModelResponseProcessor.EP_NAME.extensionList.fold(text) { answer, processor -> processor.process(step, trajectory, project, answer) ?: answer }
    if (processed != text) {
      step.replaceText(processed)
      conversation.trajectoryModified(trajectory)
    }
    return if (trajectory is SubAgentTrajectory) text else processed
  }

  /** Runs the calls one after another; when cancelled, the calls not yet run are answered as interrupted too. */
  private suspend fun runToolCalls(calls: List<ToolCall>, tools: Map<String, Tool<*>>) {
    for ((index, call) in calls.withIndex()) {
      try {
        // A name not among the tools passes null, which runToolCall answers as an invalid call.
        runToolCall(call, tools[call.name])
      } catch (e: CancellationException) {
        withContext(NonCancellable) {
          // Each later call still gets a step, finished as interrupted with zero duration. E.g.
          // with three calls and a cancel during the second, runToolCall interrupts the second and
          // this loop interrupts the third.
          calls.drop(index + 1).forEach { finish(newStep(it), StepStatus.INTERRUPTED, INTERRUPTED_RESPONSE, 0) }
        }
        throw e
      }
    }
  }

  private suspend fun runToolCall(call: ToolCall, tool: Tool<*>?) {
    val step = newStep(call)
    val start = System.currentTimeMillis()
    fun elapsed() = System.currentTimeMillis() - start
    if (tool == null) {
      finish(step, StepStatus.INVALID, Response.error("There is no tool named ${call.name}.", ToolExecutionStatus.MALFORMATTED_TOOL_CALL), elapsed())
      return
    }
    val handler =
      try {
        // The cast lets the tool decode its own argument type. Errors of the two types below, from
        // decoding or from creating the handler, become INVALID_ARGUMENTS answers the model sees.
        @Suppress("UNCHECKED_CAST") (tool as Tool<Any?>).let { it.createHandler(context, it.decodeArgs(call.args)) }
      } catch (e: SerializationException) {
        finish(step, StepStatus.INVALID, Response.error("Invalid arguments for ${call.name}: ${e.message}", ToolExecutionStatus.INVALID_ARGUMENTS), elapsed())
        return
      } catch (e: IllegalArgumentException) {
        finish(step, StepStatus.INVALID, Response.error("Invalid arguments for ${call.name}: ${e.message}", ToolExecutionStatus.INVALID_ARGUMENTS), elapsed())
        return
      }
    // Time spent waiting for the permission decision, reported apart from the whole duration.
    var blocked = 0L
    try {
      // A call that needs leave waits for it (the step shows WAITING_FOR_USER while the user is asked).
      val request = handler.getPermissionRequest()
      if (request != null) {
        val asked = System.currentTimeMillis()
        // Suspends while the user is asked; the context's checker carries the configuration's
        // grants.
        val decision = conversation.checkPermission(trajectory, step, request, context.permissions)
        blocked = System.currentTimeMillis() - asked
        if (decision !is PermissionDecision.Approved) {
          // A rationale follows in parentheses: description D and rationale R give Not allowed: D
          // (R).
          val reason = decision.rationale?.let { " ($it)" }.orEmpty()
          finish(step, StepStatus.INVALID, Response.error("Not allowed: ${request.description}$reason", ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL), elapsed(), blocked)
          return
        }
      }
      // RUNNING is set only after leave is given; the handler's result is then read from the
      // step's response.
      conversation.changeStatus(trajectory, step, StepStatus.RUNNING)
      handler.run(step, trajectory)
    } catch (e: CancellationException) {
      // The step is finished before the cancellation goes on, so runToolCalls can interrupt the
      // calls after it.
      withContext(NonCancellable) { finish(step, StepStatus.INTERRUPTED, INTERRUPTED_RESPONSE, elapsed(), blocked) }
      throw e
    } catch (e: Exception) {
      // Any other failure is sent to the model as an error answer, and the next call still runs.
      finish(step, StepStatus.INVALID, Response.error("${call.name} failed: ${e.message ?: e}", ToolExecutionStatus.ERROR_OCCURRED), elapsed(), blocked)
      return
    }
    // A response still at its undefined status with no message counts as none, so the model is
    // told the tool gave no result.
    val response = step.response.takeUnless { it.executionStatus == ToolExecutionStatus.UNDEFINED_STATUS && it.message == null }
    finish(step, StepStatus.DONE, response ?: Response.error("${call.name} gave no result."), elapsed(), blocked)
  }

  private fun newStep(call: ToolCall): MutableToolCallStep {
    // Arguments are parsed into plain values for the step; unparseable JSON gives an empty map.
    val step = MutableToolCallStep(UUID.randomUUID().toString(), call.id, call.name, parseArgs(call.args)) { conversation.trajectoryModified(trajectory) }
    conversation.addStep(trajectory, step)
    emit(ConversationEvent.ToolCallStarted(trajectory.id, step, conversationId = conversation.id))
    return step
  }

  private fun finish(step: MutableToolCallStep, status: StepStatus, response: Response, durationMs: Long, blockedMs: Long = 0) {
    if (step.response != response) step.setResponse(response)
    conversation.changeStatus(trajectory, step, status)
    emit(
      ConversationEvent.ToolCallFinished(
        trajectory.id,
        step,
        conversationId = conversation.id,
        durationMs = durationMs,
        blockedDurationMs = blockedMs,
        executionData = step.executionDataSnapshot(),
      )
    )
  }

  /** The model messages of this trajectory; a sub-agent that inherits context first gets its parent's, up to the call that started it. */
  private fun messages(): List<ChatMessage> {
    val inherited =
      if (trajectory is SubAgentTrajectory && configuration.inheritContext) {
        val parentSteps = trajectory.parentTrajectory.steps
        // A parent step missing from the parent's steps gives -1, which is clamped to 0, so
        // nothing is inherited.
        val callIndex = parentSteps.indexOf(trajectory.parentStep)
        // Inherited context ends before the model response that asked for the sub-agent, leaving
        // out its open tool calls. E.g. for parent steps [query, model1, tool, model2,
        // subAgentCall], callIndex is 4, modelIndex is 3, and the inherited steps are query,
        // model1 and tool.
        val modelIndex = parentSteps.subList(0, maxOf(callIndex, 0)).indexOfLast { it is ModelResponseStep }
        messagesOf(parentSteps.subList(0, maxOf(modelIndex, 0)))
      } else {
        emptyList()
      }
    return inherited + messagesOf(trajectory.steps)
  }

  private fun emit(event: ConversationEvent) = conversation.emit(event)

  companion object {
    private val INTERRUPTED_RESPONSE = Response.error("The tool call was cancelled.", ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)

    private const val DEFAULT_PERSONA =
      "You are an AI coding agent in Android Studio. You help the user with their project by reading, running and changing it with the tools you are given."

    private const val DEFAULT_SYSTEM_INSTRUCTIONS =
      "Work on the user's request step by step. Call a tool when you need to look at the project or change it, and check the result of each call. " +
        "When the request is done, answer with a short summary of what you did, without calling a tool."

    /** The `<skills>` list: each skill's name, description and SKILL.md, which the agent reads before it uses the skill. */
    fun skillsSection(skills: List<Skill>): String =
      if (skills.isEmpty()) ""
      else
        "Skills are instructions for particular tasks. When a task fits a skill's description, read its SKILL.md with read_file and follow it.\n<skills>\n" +
          skills.joinToString("") { "<skill>\n<name>${it.frontmatter.name}</name>\n<description>${it.frontmatter.description}</description>\n<location>${it.location}</location>\n</skill>\n" } +
          "</skills>"

    /** The steps as model messages: each tool call's answer goes back in the message after the model's. */
    fun messagesOf(steps: List<Step>): List<ChatMessage> {
      val messages = mutableListOf<ChatMessage>()
      val responses = mutableListOf<ToolResponse>()
      // Tool responses gathered since the last model step go out as one ToolResultChatMessage,
      // either before the next user or model message or at the end.
      fun flush() {
        if (responses.isNotEmpty()) messages += ToolResultChatMessage(responses.toList())
        responses.clear()
      }
      // E.g. [query, model asking for a and b, step a, step b, model answer] gives a user message,
      // a model message, one tool result holding a and b, and a model message.
      for (step in steps) {
        when (step) {
          is UserQueryStep -> {
            flush()
            messages += UserChatMessage(step.promptText, step.blobs)
          }
          is ModelResponseStep -> {
            flush()
            // A model step with neither text nor tool calls, e.g. one with only a thought, is left
            // out.
            if (!step.text.isNullOrEmpty() || step.toolCalls.isNotEmpty()) {
              messages += ModelChatMessage(step.text.orEmpty(), step.toolCalls, step.thought, modelName = step.modelName)
            }
          }
          is ToolCallStep ->
            responses += ToolResponse(step.toolName, step.toolCallId, step.response.message.orEmpty(), step.response.executionStatus.isError, step.response.blobs)
        }
      }
      flush()
      return messages
    }

    /** The call's JSON arguments as plain values: strings, numbers, booleans, lists and maps. */
    fun parseArgs(json: String): Map<String, Any?> =
      (runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject)?.mapValues { plain(it.value) } ?: emptyMap()

    // Non-string primitives try boolean, then whole number, then double, then raw text: 3 gives
    // 3L, 2.5 gives 2.5 and true gives true, while a quoted 3 stays a string.
    private fun plain(element: JsonElement): Any? =
      when (element) {
        JsonNull -> null
        is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        is JsonArray -> element.map(::plain)
        is JsonObject -> element.mapValues { plain(it.value) }
      }
  }
}
