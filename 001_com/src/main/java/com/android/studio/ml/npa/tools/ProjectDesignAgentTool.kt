/*
 * Generates a markdown project brief for an Android app by running a sub-agent, then saves the
 * result to disk. The tool declares its arguments and how its payload is serialized, and it
 * creates one Handler per call. The Handler builds a prompt from the project description and any
 * feedback, and runs the agent with the product design configuration. After the run, it reads the
 * step's response. Only a successful, non-blank reply causes the description and brief to be saved
 * through PlanTools.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.NewProjectAgentV2
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import kotlinx.serialization.Serializable

/** Tool for generating project design. */
@ToolDescription(summary = "Generate a project brief using LLM.", examples = [])
class ProjectDesignAgentTool(
) :
  Tool<ProjectDesignAgentTool.Args> {

  /**
   * The model supplies these arguments. Because feedback and imageUriList have defaults, a call
   * may leave them out.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Overall project or feature to be implemented")
    val projectDescription: String,
    @ToolArgument(description = "Optional feedback to guide the project brief generation.")
    val feedback: String = "",
    @ToolArgument(description = "A list of image uris")
    val imageUriList: List<String> = listOf()
  )

  override val name = "product_design_agent"

  /**
   * Wraps the Args serializer in ImmutableSubAgentPayload, so the payload this tool records always
   * carries a copy of these arguments.
   */
  override val payloadSerializer = ImmutableSubAgentPayload.serializer(Args.serializer())

  override val serializationId = "SubAgentPayload_ProductDesignTool_v1"

  /**
   * Each call gets its own Handler, bound to that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: Args) = Handler(context, args)

  class Handler(private val context: ToolContext, private val args: Args) :
    AbstractSubAgentToolHandler() {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Built from the project, the conversation id and the root session storage before the agent
      // runs. It is used only after a successful run, to write the description and the brief.
      val planTools =
        PlanTools(
          context.project,
          context.conversationId,
          context.rootSessionStorage.root
        )
      // trimMargin strips each line up to and including its leading '|', so the source indentation
      // is not sent. The project description goes last, with its surrounding whitespace trimmed.
      val projectMessage =
        """
        |Generate a project brief for an Android app in markdown formatting, see project description below.
        |The brief should contain  'Features' and 'High-Level Tech Stack', 'UI Design Image' sections.
        |Focus on creating a minimum viable product (MVP).
        |
        |In the **Features** section:
        | - Only list 3 to 5 necessary features.
        |
        |In the **High-Level Technical Stack** section:
        | - Only list the absolutely necessary technologies (e.g., Kotlin, Jetpack Compose, core dependencies like Coroutines, key architectural components).
        | - Navigation & Adaptive Strategy: Strictly use **Jetpack Navigation 3** (state-driven) and the **Compose Material Adaptive** library for all layouts.
        | - Exclude databases or persistence layers unless explicitly required by the project description.
        |
        |The **UI Design Image** section:
        |Include this section **ONLY** if a design image is available. If image generation is impossible, omit this entire section.
        |  1. Availability & Error Rules (MANDATORY)
        |     Do NOT attempt to use `generate_image` if any of the following are true:
        |       - **Tool Absence:** The `generate_image` tool is not present in your current toolset.
        |       - **RESOURCE EXHAUSTED:** You previously received a RESOURCE_EXHAUSTED error (indicating you're sending free tier requests) when using the `generate_image` tool.
        |       - **Persistence:** Once a RESOURCE_EXHAUSTED error occurs, assume the `generate_image` tool is unavailable for the remainder of the session. Do not apologize for the error repeatedly; simply skip the image section.
        |  2. Generation Logic:
        |     - **Reference Image:** If the user provided a reference image, use its path as the primary visual source.
        |     - **New Generation Trigger:** Call the `generate_image` tool (type: `UI_DESIGN`) to create a new mockup if:
        |         a) No reference image exists.
        |         b) The user requests changes to colors, layout, style, or specific UI elements.
        |     - **Path Consistency:** Always use the absolute path returned by the tool or provided in the user's reference.
        |  3. Required Output Format:
        |     When this section is included, it must contain exactly these two lines:
        |         a) ![UI Design](<absolute_path_here>)
        |         b) Image path = <absolute_path_here>
        |
        |PROJECT DESCRIPTION:
        |${args.projectDescription.trim()}
      """.trimMargin()
      // Feedback is appended only when it contains a non-whitespace character. For example,
      // feedback of "   " leaves the prompt equal to projectMessage.
      val prompt =
        if (args.feedback.isNotBlank()) {
          projectMessage + "\n\nTake user's feedback into consideration:\n" + args.feedback
        } else {
          projectMessage
        }
      val config = NewProjectAgentV2.productDesignAgentConfig
      // Suspends while the sub-agent runs with the design config and the prompt. The lambda turns
      // the agent's trajectory into a live payload, with descriptions shown while it is running
      // and once it is done.
      runAgent(step, context, config, prompt) { agentTrajectory ->
        LiveSubAgentPayload(
          args,
          agentTrajectory,
          runningDescription = "Generating project brief",
          completedDescription = "Project brief generated."
        )
      }

      // The response is read only after runAgent has returned.
      val response = step.response
      // An error status, or a null or blank message, skips both saves.
      if (!response.executionStatus.isError && !response.message.isNullOrBlank()) {
        //persist the project description and brief in disk.
        planTools.saveProjectDescription(args.projectDescription)
        // The null check on the line above makes the !! assertion hold. The description is saved
        // before the brief.
        planTools.saveProjectBrief(response.message!!)
      }
    }
  }
}
