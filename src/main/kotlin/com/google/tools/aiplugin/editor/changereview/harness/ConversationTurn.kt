/*
 * Runs one prompt-and-check cycle against a review conversation. The turn installs its tool
 * receiver for the whole cycle, so tool calls made while the model answers, including during
 * retries, report to it. The adjudicator then looks at the conversation and either accepts the
 * answer or sends another prompt. Once the answer is accepted, the transformer builds the output.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinatorContext

/** What a turn's result calls for: done, or another query [prompt] after [onRetryTriggered]. */
sealed interface RetryResult {
  data object Success : RetryResult

  class Retry(val prompt: String, val onRetryTriggered: () -> Unit = {}) : RetryResult
}

/**
 * One turn of a step: sends [userMessage] to the conversation with the review tools reporting to
 * [toolReceiver]; [resultAdjudicator] judges the conversation after it, and asks again (up to the
 * context's retry limit) with its retry prompt; [executionTransformer] then makes the result, which
 * [postTransformer] is handed.
 */
class ConversationTurn<I, O>(
  private val userMessage: suspend (I) -> String,
  private val toolReceiver: () -> ChangeReviewToolReceiver,
  private val resultAdjudicator: (I, Conversation) -> RetryResult,
  private val executionTransformer: (I, Conversation) -> O,
  private val postTransformer: (I, O) -> Unit = { _, _ -> },
) {
  suspend fun execute(context: ConversationExecutionContext, conversation: Conversation, input: I, coordinatorContext: ChangeReviewCoordinatorContext): O =
    coordinatorContext.withDataReceiver(toolReceiver()) {
      conversation.submitUserQuery(userMessage(input), emptyList(), emptyList())
      var retries = 0
      while (true) {
        when (val result = resultAdjudicator(input, conversation)) {
          RetryResult.Success -> break
          is RetryResult.Retry -> {
            // Caps follow-up queries at maxRetries. With maxRetries = 2, the third Retry throws
            // IllegalStateException, so at most three queries are sent in all. The receiver is
            // still removed when this throws.
            check(retries < context.maxRetries) { "The model gave no usable result after ${retries + 1} attempts" }
            retries++
            result.onRetryTriggered()
            conversation.submitUserQuery(result.prompt, emptyList(), emptyList())
          }
        }
      }
      // This still runs inside withDataReceiver, so the receiver stays in place while the result
      // is built.
      executionTransformer(input, conversation).also { postTransformer(input, it) }
    }
}
