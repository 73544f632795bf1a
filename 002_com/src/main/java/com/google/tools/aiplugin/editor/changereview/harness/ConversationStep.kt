/*
 * Bundles a conversation supplier and an execution block into a step. The step first checks that
 * the model still exists, then builds the conversation and runs the block on it with the input.
 * The two singleTurn factories adapt a ConversationTurn. One uses a caller-supplied conversation
 * and a fixed coordinator context. The other creates an ephemeral conversation configured with the
 * context's model and runs the turn inside the project's coordinator.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinatorContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Executes a single conversation step with agent-specific conversation setup and execution. */
class ConversationStep<I, O>(
  val getConversation: suspend (ConversationExecutionContext) -> Conversation,
  private val executeBlock: suspend (ConversationExecutionContext, Conversation, I) -> O,
) {
  suspend fun execute(context: ConversationExecutionContext, input: I): O {
    // Checked before getConversation runs, so a removed model fails with IllegalStateException
    // before any conversation is built.
    if (ModelApiProvider.findModel(context.modelId) == null) {
      throw IllegalStateException(
        "Agent model has been removed since Change Review started, please do not remove the model before Change Review finishes."
      )
    }
    val conversation = getConversation(context)
    // Only cancellation triggers cleanup here; a normal return or any other exception leaves the
    // conversation untouched by this method.
    try {
      return executeBlock(context, conversation, input)
    } catch (e: CancellationException) {
      // Clean up must still run while the calling coroutine is being cancelled.
      withContext(NonCancellable) { conversation.cleanUpConversation() }
      // Rethrown after cleanup so the caller still observes the cancellation.
      throw e
    }
  }

  companion object {
    /**
     * Passes the given supplier through unchanged and hands the same coordinator context to the
     * turn on every execution.
     */
    fun <I, O> singleTurn(
      getConversation: suspend (ConversationExecutionContext) -> Conversation,
      coordinatorContext: ChangeReviewCoordinatorContext,
      turn: ConversationTurn<I, O>,
    ): ConversationStep<I, O> =
      ConversationStep(getConversation) { context, conversation, input ->
        turn.execute(context, conversation, input, coordinatorContext)
      }

    /**
     * The supplier lambdas run inside getConversation, so each execute creates and configures a
     * fresh conversation.
     */
    fun <I, O> singleTurn(
      agentConfiguration: () -> AgentConfiguration,
      generationConfig: (() -> GenerationConfig)? = null,
      turn: ConversationTurn<I, O>,
    ): ConversationStep<I, O> =
      ConversationStep(
        { context ->
          val agentConfig = agentConfiguration()
          val conversation =
            ConversationManager.getInstance(context.project)
              .createEphemeralConversation(agentConfig)

          // Falls back to the agent default when no generation config supplier is given.
          val genConfig = generationConfig?.invoke() ?: GenerationConfig.defaultForAgent()
          // The model id comes from the execution context, and RunConfig uses its defaults.
          conversation.configureWith(context.modelId, RunConfig(), genConfig)
          conversation
        },
        { context, conversation, input ->
          ChangeReviewCoordinator.getInstance(context.project).runInConversation(conversation) {
            // The receiver of the runInConversation block is passed as the turn's coordinator
            // context.
            turn.execute(context, conversation, input, this)
          }
        },
      )
  }
}
