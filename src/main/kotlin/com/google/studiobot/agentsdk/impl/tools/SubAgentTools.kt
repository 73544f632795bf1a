/*
 * Lets one agent call another as a tool. SubAgentTool offers an agent configuration to the model
 * under the tool name from its info, and its handler calls runAgent. runAgent opens a child
 * trajectory tied to the calling step, runs the sub-agent there and turns its last text into the
 * step's response. While it runs, the step carries a LiveSubAgentPayload that points at the child
 * trajectory; ImmutableSubAgentPayload is the serializable form with the same texts.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.toToolFunction
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A tool handler that runs an agent as a sub-agent of the caller; its answer is the tool call's response. */
abstract class AbstractSubAgentToolHandler : ToolHandler {
  /**
   * Runs [agentConfig] on [query] in a new trajectory below the caller's, with the payload that
   * [payloadProvider] makes for that trajectory, and answers [step] with the sub-agent's last
   * words.
   */
  protected suspend fun <T> runAgent(
    step: MutableToolCallStep,
    context: ToolContext,
    agentConfig: AgentConfiguration,
    query: String,
    payloadProvider: ((Trajectory) -> ToolCallPayload<T>)? = null,
  ) {
    // The child trajectory knows both its parent trajectory and the step that spawned it.
    val trajectory = SubAgentTrajectory(UUID.randomUUID().toString(), context.trajectory, step)
    // Set before the sub-agent starts, so the payload can point at the child trajectory while it
    // is still being filled; with no provider the step's payload stays as it was.
    payloadProvider?.let { step.updatePayload(it(trajectory)) }
    val answer = context.conversation.runSubAgent(trajectory, agentConfig, query)
    // Null, empty and whitespace-only answers all become the error response; an answer of two
    // spaces, for example, counts as none.
    step.setResponse(
      if (answer.isNullOrBlank()) Response.error("The agent ended without an answer.", ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE)
      else Response(answer, ToolExecutionStatus.SUB_AGENT_RESULT)
    )
  }
}

/** A sub-agent's call, shown by the texts that tell it running and done. */
interface SubAgentPayload<T> : ToolCallPayload<T> {
  val runningDescription: String
  val completedDescription: String

  /**
   * Sub-agent calls carry no icon of their own.
   */
  override val icon: ToolIconEnum?
    get() = null

  override val runningDisplayText: String
    get() = runningDescription

  override val completedDisplayText: String
    get() = completedDescription
}

/** Shows a running sub-agent: its arguments and its trajectory as it grows. */
class LiveSubAgentPayload<T>(
  val originalArgs: T,
  val rootTrajectory: Trajectory,
  override val runningDescription: String,
  override val completedDescription: String,
) : SubAgentPayload<T> {
  override val args: T
    get() = originalArgs
}

/** A sub-agent's call as it is kept: its arguments and the texts that told it running and done. */
@Serializable
data class ImmutableSubAgentPayload<T>(
  override val args: T,
  override val runningDescription: String = "",
  override val completedDescription: String = "",
) : SubAgentPayload<T>

/**
 * The only argument a sub-agent tool takes; createHandler passes [task] unchanged as the
 * sub-agent's query.
 */
@Serializable
data class SubAgentToolArgs(@ToolArgument(description = "The task for the agent, with everything it needs to know to do it.") val task: String)

/** A sub-agent offered to its parent as the tool [info] names. */
internal class SubAgentTool(private val configuration: AgentConfiguration, private val info: AgentToolInfo) : Tool<SubAgentToolArgs> {
  override val name: String = info.name
  override val serializationId = "SimplePayload_SubAgentTool_v1"
  /**
   * Serializes as a SimplePayload of the arguments, a different type from the LiveSubAgentPayload
   * that the handler puts on the step.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<SubAgentToolArgs>> = SimplePayload.serializer(SubAgentToolArgs.serializer())

  /**
   * The handler's parent trajectory comes from [context], not from the trajectory passed to run.
   */
  override fun createHandler(context: ToolContext, args: SubAgentToolArgs): ToolHandler =
    object : AbstractSubAgentToolHandler() {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The running text and the finished text are both the tool's short description.
        runAgent(step, context, configuration, args.task) { LiveSubAgentPayload(args, it, info.shortDescription, info.shortDescription) }
      }
    }

  /** How the sub-agent is offered to the model, described by its tool info. */
  fun toolFunction(): ToolFunction =
    toToolFunction().copy(description = listOfNotNull(info.shortDescription, info.description, info.resultDescription?.let { "Returns: $it" }).joinToString("\n\n"))
}
